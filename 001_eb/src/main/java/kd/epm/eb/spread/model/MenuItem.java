package kd.epm.eb.spread.model;

public class MenuItem {
}
