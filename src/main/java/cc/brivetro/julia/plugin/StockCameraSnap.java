/*
 * Registers the "snapIntent" command, which starts the camera from JSON parameters given by page
 * script. jsi answers the prompt right away: "false" if the parameters fail to parse, otherwise
 * "true" once the camera has started. The photo's outcome arrives later through CamResult, which
 * calls the script callback named cbName with (true, imagePath) or (false, "canceled"/"failed").
 */
package cc.brivetro.julia.plugin;

import android.webkit.JsPromptResult;

import org.json.JSONException;
import org.json.JSONObject;
import cc.brivetro.julia.CallbackToJs;
import cc.brivetro.julia.Julia;
import cc.brivetro.julia.StockCamera.Camera;

import java.util.HashMap;

public class StockCameraSnap
  implements Interfaces.ICmd, Interfaces.IRegister {

  @Override
  public void register(HashMap<String, Interfaces.ICmd> cmds) {
    cmds.put("snapIntent", this);
  } 

  @Override
  public void jsi(Julia a, String paramStr, JsPromptResult result) {
    String cbName;
    int width, height;
    String msgForConfirmation;
    
    // All four keys are required, and width and height must be integers; a call such as
    // {"cbName":"cb","width":640,"height":480} with no "hint" returns "false" and never opens the
    // camera.
    try {
      JSONObject params = new JSONObject(paramStr);
      cbName = params.getString("cbName");
      width = params.getInt("width");
      height = params.getInt("height");
      msgForConfirmation = params.getString("hint");
    } catch (JSONException e) {
      e.printStackTrace();
      result.confirm("false");
      return;
    }
    
    Camera cam = new Camera(a, width, height, msgForConfirmation,
        new CamResult(a.webApp(), cbName));
    cam.startCamera();
    
    // "true" means only that the camera was started, not that a picture was taken.
    result.confirm("true");
  }

  class CamResult extends CallbackToJs implements Camera.IResult {
    public CamResult(cc.brivetro.julia.Interfaces.IWebApp webApp, String cbName) {
      super(webApp, cbName);
    }
    @Override
    public void canceled() {
      call(false, "canceled");
    }

    @Override
    public void failed() {
      call(false, "failed");
    }

    @Override
    public void result(String imagePath) {
      call(true, imagePath);
    }
  }
}
