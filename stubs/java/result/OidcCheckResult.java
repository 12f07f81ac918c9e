/*
 * Stand-in for the au ID sign-in SDK's result.OidcCheckResult: an outcome that becomes the
 * ResultInfo an API call reports, its message naming the API ("02" sign-in, "03" token, ...).
 */
package result;

import image.ImageLoaderFacade.ResultInfo;

public class OidcCheckResult extends ErrorCode {

    OidcCheckResult(int code, String name) {
        super(code, name);
    }

    public int getResultCode() {
        return getCode();
    }

    public ResultInfo createResult(String api) {
        return new ResultInfo(getCode(), message(api));
    }

    public ResultInfo createDetailedResult(String api, String detail) {
        String message = message(api);
        if (detail != null && !detail.isEmpty()) {
            message += " " + detail;
        }
        return new ResultInfo(getCode(), message);
    }

    public ResultInfo createErrorResult(String api, String error, String description) {
        StringBuilder message = new StringBuilder(message(api));
        if (error != null && !error.isEmpty()) {
            message.append(' ').append(error);
        }
        if (description != null && !description.isEmpty()) {
            message.append(": ").append(description);
        }
        return new ResultInfo(getCode(), message.toString());
    }

    private String message(String api) {
        return getCode() == 0 ? "" : String.format("LOLA%s%03d", api, getCode());
    }
}
