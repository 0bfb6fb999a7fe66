// Stand-in for the host platform: what the operation pipeline tells its validators about the operation
// (nothing that the project's code reads).
package kd.bos.entity.validate;

public class ValidateContext {
}
