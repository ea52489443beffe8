/*
 * Shared base for handlers that read permission detail rows: it names columns to select, reads
 * typed values from each Row by column name, and keeps a Long set as the default result. The
 * subclasses add their own columns and state and replace getResult. dealRow comes from the
 * interface and is left to them.
 */
package kd.epm.eb.common.permission.policyUtils;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.Row;
import kd.epm.eb.common.permission.DetailPermSqlBuilder;
import kd.epm.eb.common.permission.IPermRecordSqlBuilder;

abstract class AbstractDetailRecordHandler implements IPermRecordHandler {
	
	protected Set<Long> result = new HashSet<>(16);
	
	@Override
	public <T> T getResult() {
		// Unchecked cast: if the caller's expected type is not a Set, a ClassCastException
		// surfaces at the caller's assignment.
		return (T) result;
	}

	@Override
	public void addSelFields(IPermRecordSqlBuilder sqlBuilder) {
		sqlBuilder.addSelFields("fpermval", "fid");
	}

	@Override
	public void addFilter(IPermRecordSqlBuilder sqlBuilder) {
		// Narrows the builder so subclasses can override the DetailPermSqlBuilder overload, and a
		// builder of any other type throws ClassCastException here.
		addFilter((DetailPermSqlBuilder) sqlBuilder);
	}
	
	/**
	 * Adds no filter by default.
	 */
	public void addFilter(DetailPermSqlBuilder sqlBuilder) {
		
	}
	
	protected Long getMainRowId (Row row) {
		return row.getLong("fid");
	}

	protected Integer getRowSeq (Row row) {
		return row.getInteger("fseq");
	}

	protected Long getMemberId (Row row) {
		return row.getLong("fmemberid");
	}

	protected Long getId (Row row) {
		return row.getLong("fentryid");
	}

	protected Integer getMemberSeq (Row row) {
		return row.getInteger("fmembseq");
	}

	// fmembtype 为 true 表示属性值，false 表示成员
	protected boolean isMember (Row row) {
		// Negated so that true means a member row.
		return !row.getBoolean("fmembtype");
	}

	protected Long getViewId (Row row) {
		return row.getLong("fviewid");
	}

	protected byte getPermVal (Row row) {
		// The cast to byte keeps only the low eight bits, so permission flags must fit in one
		// byte.
		int permVal = row.getInteger("fpermval");
		return (byte) permVal;
	}
}
