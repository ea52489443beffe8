/*
 * A serializable bean whose getters and setters only store and return values: nothing is parsed,
 * checked or derived here, so the strings read null and the split count reads 0 until set.
 */
package kd.epm.eb.spread.template.afix.multisetting;

import java.io.Serializable;

/**
 * A dynamic title of a fixed area: the cell range it fills, the dimension whose member it shows,
 * how the member's text is split, and the text put before and after it.
 */
public class FixTemplateDynTitle implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The range is kept as plain text and is not split into cells by this class.
	 */
	private String titleRange;

	private String titlePrefix;

	/**
	 * Only the dimension's key is kept, as text.
	 */
	private String titleDimension;

	private String titleSplitType;

	/**
	 * Nothing here ties this count to titleSplitType; either can be set without the other.
	 */
	private int titleSplitCount;

	private String titleSuffix;

	/**
	 * The start and end positions are strings separate from titleRange, and setting one of them
	 * leaves the others as they were.
	 */
	private String titleStartPosition;

	private String titleEndPosition;

	public String getTitleRange() {
		return titleRange;
	}

	public void setTitleRange(String titleRange) {
		this.titleRange = titleRange;
	}

	public String getTitlePrefix() {
		return titlePrefix;
	}

	public void setTitlePrefix(String titlePrefix) {
		this.titlePrefix = titlePrefix;
	}

	public String getTitleDimension() {
		return titleDimension;
	}

	public void setTitleDimension(String titleDimension) {
		this.titleDimension = titleDimension;
	}

	public String getTitleSplitType() {
		return titleSplitType;
	}

	public void setTitleSplitType(String titleSplitType) {
		this.titleSplitType = titleSplitType;
	}

	public int getTitleSplitCount() {
		return titleSplitCount;
	}

	public void setTitleSplitCount(int titleSplitCount) {
		this.titleSplitCount = titleSplitCount;
	}

	public String getTitleSuffix() {
		return titleSuffix;
	}

	public void setTitleSuffix(String titleSuffix) {
		this.titleSuffix = titleSuffix;
	}

	public String getTitleStartPosition() {
		return titleStartPosition;
	}

	public void setTitleStartPosition(String titleStartPosition) {
		this.titleStartPosition = titleStartPosition;
	}

	public String getTitleEndPosition() {
		return titleEndPosition;
	}

	public void setTitleEndPosition(String titleEndPosition) {
		this.titleEndPosition = titleEndPosition;
	}
}
