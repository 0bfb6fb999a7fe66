// Stand-in for the host platform: what the operation pipeline tells its validators about the operation.
package kd.bos.entity.validate;

import kd.bos.entity.MainEntityType;

public class ValidateContext {

    private final MainEntityType subEntityType;

    public ValidateContext(MainEntityType subEntityType) {
        this.subEntityType = subEntityType;
    }

    public MainEntityType getSubEntityType() {
        return subEntityType;
    }
}
