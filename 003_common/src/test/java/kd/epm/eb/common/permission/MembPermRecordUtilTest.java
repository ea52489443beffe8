/*
 * Round-trips one data-permission record through MembPermRecordUtil. It builds a main record with
 * a single detail row, saves it, reads back the model's records for the DATA group, and checks the
 * user, the dimension string, the member id and the permission bits.
 */
package kd.epm.eb.common.permission;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.Map;

import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;

import org.junit.jupiter.api.Test;

class MembPermRecordUtilTest {

	/**
	 * A user's data permission on a member, saved as a main record with one detail row, is read
	 * back for the model with its user, dimension string and permission bits.
	 */
	@Test
	void savedDataPermissionIsReadBackWithItsBits() {
		long modelId = 880011L;
		// Starts from 0, sets READ, then sets WRITE on that result, so the byte holds both and
		// GIVE stays clear.
		byte bits = DimMembPermType.WRITE.setPermValue(DimMembPermType.READ.setPermValue((byte) 0, true), true);
		DimMembPermRecord record = new DimMembPermRecord(0L, modelId, "!E!", 5L, 0L, PermGroupEnum.DATA, 5L,
				new Timestamp(System.currentTimeMillis()));
		// Details are grouped under key 0. The single row names member 101 and carries the
		// combined bits.
		record.getAllDetailRecords().put(0, new DimMembPermDetailRecord[] {
				new DimMembPermDetailRecord(0L, 901L, 101L, 0L, bits, 0, true, 0)});

		MembPermRecordUtil.saveRecord(record);
		Map<Long, DimMembPermRecord> read = MembPermRecordUtil.readMainRecordByModel(modelId, PermGroupEnum.DATA);

		assertEquals(1, read.size());
		DimMembPermRecord readRecord = read.values().iterator().next();
		assertEquals(Long.valueOf(5L), readRecord.getUid());
		assertEquals("!E!", readRecord.getDimNumsStr());
		// Reads the first row under key 0, the same key used when saving.
		DimMembPermDetailRecord detail = readRecord.getAllDetailRecords().get(0)[0];
		assertEquals(Long.valueOf(101L), detail.getMemberId());
		assertTrue(DimMembPermType.READ.hasPerm(detail.getPermVal()));
		assertTrue(DimMembPermType.WRITE.hasPerm(detail.getPermVal()));
		assertFalse(DimMembPermType.GIVE.hasPerm(detail.getPermVal()));
	}
}
