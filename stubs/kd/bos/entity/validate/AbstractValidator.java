// Stand-in for the host platform: a validator of the operation pipeline. The pipeline hands it the data entities and the
// operate key, calls initialize(), preparePropertys() and validate(), then reads getMessages().
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String operateKey;
    private final ValidateContext validateContext = new ValidateContext();
    private ValidatePriority validatePriority = ValidatePriority.Default;
    /** The validator's own level (subclasses may set it). */
    protected ErrorLevel errorLevel = ErrorLevel.Error;
    private final List<ValidationErrorInfo> messages = new ArrayList<>();

    public abstract void validate();

    public void initialize() {
    }

    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public ValidateContext getValidateContext() {
        return validateContext;
    }

    public void setValidatePriority(ValidatePriority validatePriority) {
        this.validatePriority = validatePriority;
    }

    public ErrorLevel getErrorLevl() {
        return errorLevel;
    }

    /** The messages added so far, in order. */
    public List<ValidationErrorInfo> getMessages() {
        return messages;
    }

    protected void addMessage(ExtendedDataEntity dataEntity, String content) {
        addMessage(dataEntity, null, content, errorLevel, null);
    }

    protected void addMessage(ExtendedDataEntity dataEntity, String content, ErrorLevel errorLevel) {
        addMessage(dataEntity, null, content, errorLevel, null);
    }

    protected void addMessage(ExtendedDataEntity dataEntity, String title, String content, ErrorLevel errorLevel) {
        addMessage(dataEntity, title, content, errorLevel, null);
    }

    protected void addMessage(ExtendedDataEntity dataEntity, String content, ErrorLevel errorLevel, String seqFormat) {
        addMessage(dataEntity, null, content, errorLevel, seqFormat);
    }

    protected void addMessage(ExtendedDataEntity dataEntity, String title, String content, ErrorLevel errorLevel, String seqFormat) {
        messages.add(new ValidationErrorInfo(dataEntity.getBillPkId(), dataEntity.getDataEntityIndex(),
                dataEntity.getRowIndex(), title, content, errorLevel));
    }
}
