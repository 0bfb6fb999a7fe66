/*
 * Registers the background-task blocking check for an entity's operations: when the context holds
 * a List under "validators", a new BackgroundTaskValidator is appended before the interface's
 * default handling builds the result.
 */
package kd.bd.gbs.core.backgroundtask;

import java.util.List;
import java.util.Map;

import kd.bos.entity.validate.AbstractValidator;
import kd.bos.facade.FacadeResult;
import kd.bos.facade.entity.IEntityLifecycleFacade;

/**
 * 后台任务相关的生命周期操作
 */
public class BackgroundTaskFacade implements IEntityLifecycleFacade {


    @Override
    public FacadeResult addDefaultValidator(Map<String, Object> ctx) {
        Object validators = ctx.get("validators");
        // Any other value, including a missing key, leaves the validator list untouched.
        if (validators instanceof List) {
            List<AbstractValidator> list = (List) validators;
            list.add(new BackgroundTaskValidator()); // 后台任务
        }
        return IEntityLifecycleFacade.super.addDefaultValidator(ctx);
    }
}
