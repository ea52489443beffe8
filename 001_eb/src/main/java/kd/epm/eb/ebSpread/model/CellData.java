package kd.epm.eb.ebSpread.model;

public class CellData {
}
