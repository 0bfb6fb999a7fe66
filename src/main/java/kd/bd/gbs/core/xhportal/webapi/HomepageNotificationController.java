/*
 * Exposes a POST endpoint that hands a validated NotificationDto to the shared notification
 * service. It turns the resulting OperationResult, or any thrown exception, into a
 * CustomApiResult.
 */
package kd.bd.gbs.core.xhportal.webapi;

import java.io.Serializable;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import kd.bd.gbs.core.xhportal.business.upgradeNotification.UpgradeNotificationService;
import kd.bd.gbs.core.xhportal.entity.NotificationDto;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;

/**
 * 首页通知接口
 */
@ApiController(value = "gbs", desc = "MLang_sys-gbs-webapi_HomepageNotificationController_0")
@ApiMapping("homepage")
public class HomepageNotificationController implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Log logger = LogFactory.getLog(HomepageNotificationController.class);

    /**
     * Set once per controller object from the service's getInstance accessor, the same one the
     * statistics task uses.
     */
    private final UpgradeNotificationService upgradeNotificationService = UpgradeNotificationService.getInstance();

    @ApiPostMapping(value = "addNotification", desc = "MLang_sys-gbs-webapi_HomepageNotificationController_1")
    public CustomApiResult<@ApiResponseBody(value = "MLang_sys-gbs-webapi_HomepageNotificationController_18", example = "") String>
    addNotification(@NotNull @Valid @ApiRequestBody(value = "MLang_sys-gbs-webapi_HomepageNotificationController_2", required = true) NotificationDto dto) {
        try {
            OperationResult operationResult = upgradeNotificationService.addNotification(dto);
            CustomApiResult<String> result = new CustomApiResult<>();
            // Only status and message are copied from the service result and no data payload is
            // set, so callers can read only success and message.
            result.setStatus(operationResult.isSuccess());
            result.setMessage(operationResult.getMessage());
            return result;
        } catch (IllegalArgumentException | IllegalStateException e) {
            logger.warn("Invalid request for addNotification: ", e);
            return CustomApiResult.fail("400", "Invalid request parameters");
        } catch (Exception e) {
            logger.error("addNotification error: ", e);
            return CustomApiResult.fail("500", "Service temporarily unavailable");
        }
    }

}
