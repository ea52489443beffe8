package kd.epm.eb.common.centralrelation;

public class CentralRelationRecord {
}
