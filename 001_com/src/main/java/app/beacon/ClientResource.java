/*
 * Performs blocking HTTP requests against one URL and keeps the outcome in its fields for the
 * caller to read afterwards. Each request method opens a connection through openConnection, which
 * applies timeouts, a JSON content type and the configured headers. It then hands the connection
 * to readResponse or readFirmwareResponse, which set response and, depending on the status, result
 * or bytes. Request methods do not throw; on failure they record a ResponseResult with code -1 and
 * the exception text. setUrl and setHeaders are needed before any request, and the fields are
 * overwritten per call, so read them right after the call that filled them.
 */
package app.beacon;

import android.util.Log;

import com.valtenor.sdk.BCLog;
import com.valtenor.sdk.ValteNorSDK;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class ClientResource
{
    public String url;
    /**
     * Starts as code -1 with no message, the same code used for failures, so a resource that made
     * no request reads as failed.
     */
    public ResponseResult response = new ResponseResult(-1, null);
    /**
     * Holds the text body of the last response that had one; a call that reads no body leaves the
     * previous value in place.
     */
    public String result;
    /**
     * Holds the firmware image read by readFirmware; it is set to null if a read fails partway.
     */
    public byte[] bytes;
    public Map<String, String> headers;


    public void setUrl(String url)
    {
        this.url = url;
    }

    public void setHeaders(Map<String, String> headers)
    {
        this.headers = headers;
    }

    public ResponseResult getResponse()
    {
        return this.response;
    }


    public String getResult()
    {
        return this.result;
    }

    public byte[] getBytes(){
        return this.bytes;
    }


    public void delete()
    {
        HttpURLConnection conn = null;

        try
        {
            BCLog.Log.less("BCClientResource", "DELETE %s", this.url);
            conn = openConnection();
            conn.setRequestMethod("DELETE");
            conn.setUseCaches(false);

            readResponse(conn);
        }
        catch (Exception e)
        {
            BCLog.Log.e("BCClientResource", "failed 1 for %s %s", this.url, e);
            response = new ResponseResult(-1, e.toString());
        }
        finally
        {
            if (conn != null)
            {
                conn.disconnect();
            }
        }
    }


    public void get()
    {
        HttpURLConnection conn = null;

        try
        {
            BCLog.Log.less("BCClientResource", "GET %s", this.url);
            conn = openConnection();
            conn.setRequestMethod("GET");
            conn.setUseCaches(false);

            readResponse(conn);
        }
        catch (Exception e)
        {
            BCLog.Log.e("BCClientResource", "failed 2 for %s %s", this.url, e);
            response = new ResponseResult(-1, e.toString());
        }
        finally
        {
            if (conn != null)
            {
                conn.disconnect();
            }
        }
    }


    /**
     * Downloads a firmware image into bytes and, on success, sets result to a small JSON status
     * object; isEncryptOTA makes the server's header-length field mandatory.
     */
    public void fetchFirmwareHex(boolean isEncryptOTA)
    {
        HttpURLConnection conn = null;

        try
        {

            conn = openConnection();
            // Set after openConnection, so it replaces both the default JSON type and any
            // Content-Type from the configured headers.
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            conn.setRequestMethod("GET");
            conn.setUseCaches(false);

            readFirmwareResponse(conn, isEncryptOTA);
        }
        catch (Exception e)
        {
            BCLog.Log.e("BCClientResource", "failed getting hex bytes: %s, err: %s", this.url, e.toString());
            response = new ResponseResult(-1, e.toString());
        }
        finally
        {
            if (conn != null)
            {
                conn.disconnect();
            }
        }
    }

    public void post(JSONObject obj)
    {
        HttpURLConnection conn = null;

        try
        {
            BCLog.Log.less("BCClientResource", "POST: %s", this.url);
            conn = openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // The declared length counts encoded bytes, not characters, and matches the array
            // written below; under Android's UTF-8 default, ten ASCII characters plus one two-byte
            // character declare 12 bytes.
            conn.setFixedLengthStreamingMode(obj.toString().getBytes().length);

            DataOutputStream os = null;
            try
            {
                os = new DataOutputStream(conn.getOutputStream());
                os.write(obj.toString().getBytes());
                os.flush();
            }
            finally
            {
                // Closing the output stream finishes the request body before readResponse waits
                // for the reply.
                if (os != null)
                {
                    os.close();
                }
            }

            readResponse(conn);
        }
        catch (Exception e)
        {
            BCLog.Log.e("BCClientResource", "failed 3 for %s %s", this.url, e);
            response = new ResponseResult(-1, e.toString());
        }
        finally
        {
            if (conn != null)
            {
                conn.disconnect();
            }
        }
    }

    /**
     * Same flow as post but with method PUT; PutTask sends its requests through this method.
     */
    public void put(JSONObject obj)
    {
        HttpURLConnection conn = null;

        try
        {
            BCLog.Log.less("BCClientResource", "PUT %s", this.url);
            conn = openConnection();
            conn.setRequestMethod("PUT");
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(obj.toString().getBytes().length);

            DataOutputStream os = null;
            try
            {
                os = new DataOutputStream(conn.getOutputStream());
                os.write(obj.toString().getBytes());
                os.flush();
            }
            finally
            {
                if (os != null)
                {
                    os.close();
                }
            }

            readResponse(conn);
        }
        catch (Exception e)
        {
            BCLog.Log.e("BCClientResource", "failed 4 for %s %s", this.url, e);
            response = new ResponseResult(-1, e.toString());
        }
        finally
        {
            if (conn != null)
            {
                conn.disconnect();
            }
        }
    }

    public final HttpURLConnection openConnection() throws IOException
    {
        HttpURLConnection conn = null;
        URL siteUrl = new URL(url);
        // The scheme check ignores case; both branches return the same connection object, and the
        // cast only asserts its type for secure URLs.
        if (url.toLowerCase().startsWith("https"))
        {
            conn = (HttpsURLConnection) siteUrl.openConnection();
        }
        else
        {
            conn = (HttpURLConnection) siteUrl.openConnection();
        }
        // Both timeouts are 60000 milliseconds, so a stalled server can hold the calling thread
        // for up to a minute for the connect and again for each read.
        conn.setConnectTimeout(60000);
        conn.setReadTimeout(60000);
        conn.setRequestProperty("Content-Type", "application/json");

        // Add the configured request headers
        for (Map.Entry<String, String> field : headers.entrySet())
        {
            conn.setRequestProperty(field.getKey(), field.getValue());
        }
        return conn;
    }

    public final void readResponse(HttpURLConnection conn)
    {
        // Open a stream which can read the server response.
        try
        {
            // The status is captured before any body is read; if reading later throws, the catch
            // replaces it with code -1 and the exception text.
            response = new ResponseResult(conn.getResponseCode(), conn.getResponseMessage());
            BCLog.Log.medium("BCClientResource", "reponse code: %d, %s: %s", response.getStatusCode(), response.getMessage(), url);
            if (response.isSuccess())
            {
                InputStream iStream = conn.getInputStream();
                result = readString(iStream);
            }
            else
            {
                // A 401 stops the SDK through ValteNorSDK.stopPurring. Only 400 and 422 get their
                // error body read into result, which PutTask parses for a message. Other failure
                // codes leave result unchanged.
                if (response.getStatusCode() == 401)
                {
                    Log.e("BCClientResource", "Error: Unauthorized request causes SDK stopped: " + url);
                    ValteNorSDK.stopPurring();
                }
                else if (response.getStatusCode() == 400 || response.getStatusCode() == 422)
                {
                    InputStream iStreamErr = conn.getErrorStream();
                    result = readString(iStreamErr);
                }

                BCLog.Log.d("BCClientResource", "%d %s: %s", response.getStatusCode(), response.getMessage(), url);
            }
        }
        catch (Exception e)
        {
            BCLog.Log.e("BCClientResource", "failed 5 for %s %s", this.url, e.toString());
            response = new ResponseResult(-1, e.toString());
        }
        finally
        {
            if (conn != null)
            {
                conn.disconnect();
            }
        }
    }

    public final void readFirmwareResponse(HttpURLConnection conn, boolean isEncryptOTA)
    {
        // Open a stream which can read the server response.
        try
        {
            response = new ResponseResult(conn.getResponseCode(), conn.getResponseMessage());
            BCLog.Log.medium("BCClientResource", "reponse code: %d, %s: %s", response.getStatusCode(), response.getMessage(), url);
            if (response.isSuccess())
            {
                if (isEncryptOTA)
                {
                    // The header length comes from a response header; if it is absent or not a
                    // number, parseInt throws and the catch records code -1.
                    int headerLength = Integer.parseInt(conn.getHeaderField("Firmware-Header-Length"));
                    if (headerLength > 0)
                    {
                        InputStream ipStream = conn.getInputStream();
                        readFirmware(ipStream, conn.getContentLength());
                        JSONObject obj = new JSONObject();
                        obj.put("status", true);
                        obj.put("header-length", headerLength);
                        result = obj.toString();
                        BCLog.Log.d("BCClientResource", "encrypted hex-ver-dl command:%s", result);

                    }
                    else
                    {
                        // A zero or negative header length is reported as a locally built 403, so
                        // callers see a failure even though the server answered with success;
                        // bytes is not filled.
                        response = new ResponseResult(403, "firmware header length is invalid " + headerLength);
                        BCLog.Log.d("BCClientResource", "%d %s: %s", response.getStatusCode(), response.getMessage(), url);
                    }

                }
                else
                {
                    InputStream ipStream = conn.getInputStream();
                    readFirmware(ipStream, conn.getContentLength());
                    JSONObject obj = new JSONObject();
                    obj.put("status", true);
                    // Unencrypted images report header-length 0, so both cases give callers the
                    // same JSON shape, here status true and header-length 0.
                    obj.put("header-length", 0);
                    result = obj.toString();
                    BCLog.Log.d("BCClientResource", "unencrypted hex-ver-dl command: %s", result);

                }
            }
            else
            {
                if (response.getStatusCode() == 401)
                {
                    Log.e("BCClientResource", "Error: Unauthorized request causes SDK stopped: " + url);
                    ValteNorSDK.stopPurring();
                }
                else if (response.getStatusCode() == 400 || response.getStatusCode() == 422)
                {
                    InputStream iStreamErr = conn.getErrorStream();
                    result = readString(iStreamErr);
                }

                BCLog.Log.d("BCClientResource", "%d %s: %s", response.getStatusCode(), response.getMessage(), url);
            }
        }
        catch (Exception e)
        {
            BCLog.Log.e("BCClientResource", "failed 5 for %s %s", this.url, e);
            response = new ResponseResult(-1, e.toString());
        }
        finally
        {
            if (conn != null)
            {
                conn.disconnect();
            }
        }
    }

    public final void readFirmware(InputStream stream, int contentLength)
    {

        // Nothing is read when the length is unknown or zero (getContentLength gives -1 when it is
        // absent), and bytes keeps its previous value.
        if (stream != null && contentLength > 0)
        {
            bytes = new byte[contentLength];
            int bytesRead = 0;
            int blockSize = 0;
            int bufLength = 4096;//max
            while (stream != null && bytesRead < contentLength)
            {
                boolean successful;
                try
                {
                    // Each read asks for at most 4096 bytes and no more than remain: for 10000
                    // bytes read in full blocks the requests are 4096, 4096 and 1808. read may
                    // return fewer, and bytesRead advances by the amount actually read.
                    blockSize = Math.min(bufLength, contentLength - bytesRead);
                    bytesRead += stream.read(bytes, bytesRead, blockSize);
                    successful = true;
                    BCLog.Log.d("BCClientResource", "command download firmware:%d/%d", bytesRead, contentLength);
                }
                catch (Exception e)
                {
                    BCLog.Log.e("BCClientResource", e.toString());
                    successful = false;
                    // After a failed read, callers find null rather than a partial array.
                    bytes = null;
                }
                if (!successful)
                {
                    break;
                }
            }

            try
            {
                stream.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public final String readString(InputStream is)
    {
        BufferedReader br = null;
        StringBuffer sb = new StringBuffer();

        try
        {
            br = new BufferedReader(new InputStreamReader(is));
            String line;

            // readLine drops line terminators and none are added back, so a body of a, newline, b
            // yields ab; this does not matter for JSON but changes multi-line text.
            while ((line = br.readLine()) != null)
            {
                sb.append(line);
            }

        }
        catch (Exception e)
        {
            BCLog.Log.e("BCClientResource", e.toString());
        }
        finally
        {
            try
            {
                br.close();
                is.close();
            }
            catch (IOException e)
            {
                BCLog.Log.e("BCClientResource", e.toString());
            }
        }
        return sb.toString();
    }
}
