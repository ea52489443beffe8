package kd.epm.eb.spread.command.style;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * The style set on cells. Every field that is set goes to the spreadsheet under its own name:
 * bkc back colour, frc fore colour, f font, fm number format, l locked, ti text indent, ww word
 * wrap, bls/blc border lines and colour, ha/va alignment. An unset (null) field leaves the cell's
 * own value. (No other fields: the control is sent the declared fields.)
 */
@SuppressWarnings("serial")
public class CellStyleInfo implements Serializable {

	private String bkc;

	private String frc;

	private String f;

	private String fm;

	/**
	 * l is a Boolean, so null leaves the cell's lock as it is. The setter takes a boolean, so once
	 * set it cannot return to null.
	 */
	private Boolean l;

	private Integer ti;

	private Boolean ww;

	private List<String> bls;

	private List<String> blc;

	/**
	 * ha and va hold the index of the alignment enum, not the enum itself; passing null to the
	 * setter clears them.
	 */
	private Integer ha;

	private Integer va;

	/**
	 * ofBkc and ofFm set the same fields as setBkc and setFm but return this, so calls can be
	 * chained.
	 */
	public CellStyleInfo ofBkc(String bkc) {
		this.bkc = bkc;
		return this;
	}

	public CellStyleInfo ofFm(String fm) {
		this.fm = fm;
		return this;
	}

	public String getBkc() {
		return bkc;
	}

	public void setBkc(String bkc) {
		this.bkc = bkc;
	}

	public String getFrc() {
		return frc;
	}

	public void setFrc(String frc) {
		this.frc = frc;
	}

	public String getF() {
		return f;
	}

	public void setF(String f) {
		this.f = f;
	}

	public String getFm() {
		return fm;
	}

	public void setFm(String fm) {
		this.fm = fm;
	}

	public Boolean getL() {
		return l;
	}

	public void setL(boolean l) {
		this.l = l;
	}

	public Integer getTi() {
		return ti;
	}

	public void setTi(Integer ti) {
		this.ti = ti;
	}

	public Boolean isWw() {
		return ww;
	}

	public void setWw(Boolean ww) {
		this.ww = ww;
	}

	public List<String> getBls() {
		return bls;
	}

	public void setBls(List<String> bls) {
		this.bls = bls;
	}

	public List<String> getBlc() {
		return blc;
	}

	public void setBlc(List<String> blc) {
		this.blc = blc;
	}

	public Integer getHa() {
		return ha;
	}

	public void setHa(HorizontalAlignEnum ha) {
		this.ha = ha == null ? null : ha.getIndex();
	}

	public Integer getVa() {
		return va;
	}

	public void setVa(VerticalAlignEnum va) {
		this.va = va == null ? null : va.getIndex();
	}

	/**
	 * equals and hashCode cover every field because controllers use styles as map keys to group
	 * cells. A field left out here would merge different styles. A style changed after being used
	 * as a key is no longer found under it.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof CellStyleInfo))
			return false;
		CellStyleInfo s = (CellStyleInfo) o;
		return Objects.equals(bkc, s.bkc) && Objects.equals(frc, s.frc) && Objects.equals(f, s.f)
				&& Objects.equals(fm, s.fm) && Objects.equals(l, s.l) && Objects.equals(ti, s.ti)
				&& Objects.equals(ww, s.ww) && Objects.equals(bls, s.bls) && Objects.equals(blc, s.blc)
				&& Objects.equals(ha, s.ha) && Objects.equals(va, s.va);
	}

	@Override
	public int hashCode() {
		return Objects.hash(bkc, frc, f, fm, l, ti, ww, bls, blc, ha, va);
	}
}
