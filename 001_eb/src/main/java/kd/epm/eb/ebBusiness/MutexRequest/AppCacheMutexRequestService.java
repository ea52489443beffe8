package kd.epm.eb.ebBusiness.MutexRequest;

public class AppCacheMutexRequestService {
}
