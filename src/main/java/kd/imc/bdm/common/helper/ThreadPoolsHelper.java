package kd.imc.bdm.common.helper;

import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * 线程池
 */
public class ThreadPoolsHelper {

    /**
     * 电子税务局登录状态查询
     */
    public static final ThreadPool taxPlatformLoginCaThreadPool = ThreadPools.newFixedThreadPool("taxPlatformLoginCaThreadPool", 5);

    /**
     * 批量申请 CA
     */
    public static final ThreadPool batchApplyCaThreadPool = ThreadPools.newFixedThreadPool("batchApplyCaThreadPool", 2);
}
