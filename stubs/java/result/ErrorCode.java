/*
 * Stand-in for the au ID sign-in SDK's result.ErrorCode: a numbered outcome of an SDK step.
 */
package result;

public class ErrorCode {
    private final int code;
    private final String name;

    protected ErrorCode(int code, String name) {
        this.code = code;
        this.name = name;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return name + "(" + code + ")";
    }
}
