/*
 * Wraps a status code and message; isSuccess accepts 200 through 299 inclusive, so 204 succeeds
 * and 300 fails.
 */
package app.beacon;

public class ResponseResult {
    public int statusCode;
    public String message;

    public ResponseResult(int code, String msg)
    {
        statusCode = code;
        message = msg;
    }

    public int getStatusCode()
    {
        return statusCode;
    }
    public String getMessage()
    {
        return message;
    }

    public boolean isSuccess()
    {
        return statusCode >= 200 && statusCode <= 299;
    }
}
