package kd.epm.eb.common.pageinteraction;

/**
 * A page that other pages talk to as the main page.
 */
public interface MainPage {
}
