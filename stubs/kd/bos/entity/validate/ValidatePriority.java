// Stand-in for the host platform: when a validator runs among the operation's validators.
package kd.bos.entity.validate;

public enum ValidatePriority {
    First, Default, Last
}
