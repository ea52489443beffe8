package kd.epm.eb.formplugin;

/**
 * The application's base of a list plug-in: the platform's list plug-in, so the application's
 * common helpers that take a form plug-in accept it too.
 */
public abstract class AbstractListPlugin extends kd.bos.list.plugin.AbstractListPlugin {
}
