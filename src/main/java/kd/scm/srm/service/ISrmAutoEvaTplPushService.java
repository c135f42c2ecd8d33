/*
 * Declares how evaluation plans are pushed from performance templates. opPush pushes for given
 * source bills, and regularPush pushes the templates due at a date, optionally retrying one
 * template.
 */
package kd.scm.srm.service;

import java.util.Date;
import java.util.List;

/**
 * 绩效智能模板下推评估计划 服务接口。
 */
public interface ISrmAutoEvaTplPushService {

    void opPush(List<String> sourceBillIds, Long tplId, Date date);

    void regularPush(Date date, Long retryTplId, boolean isRetry);

    @Deprecated
    void push(String sourceBillId, long tplId, Date date);

    @Deprecated
    void push(Date date, boolean isRetry);
}
