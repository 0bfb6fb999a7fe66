// Stand-in for the host platform (kd.bos facade): the lifecycle hooks an extension offers for entity operations.
package kd.bos.facade.entity;

import java.util.Map;

import kd.bos.facade.FacadeResult;

public interface IEntityLifecycleFacade {

    /**
     * Called before an operation runs; ctx "validators" holds the operation's validator list, which
     * an implementation may extend. The default adds nothing.
     */
    default FacadeResult addDefaultValidator(Map<String, Object> ctx) {
        return new FacadeResult(true);
    }
}
