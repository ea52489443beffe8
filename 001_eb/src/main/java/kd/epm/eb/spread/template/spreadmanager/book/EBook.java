package kd.epm.eb.spread.template.spreadmanager.book;

public class EBook {
}
