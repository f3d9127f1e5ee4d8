/*
 * Bridges calls between Unity and native Android code: it logs a string, echoes one back with a
 * prefix, and sends a message to a Unity object.
 */
package moff.mobi.moffunityplugin;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * Unity連携用クラス
 */
public class Hoge {

  /**
   * Unity→Nativeアプリのコールバック呼出し例
   */
  public void FuncA(final String param) {
    Log.d("Unity Native", param);
  }

  /**
   * UnityからNativeアプリの値を返す呼出し例
   */
  public String FuncB(final String param) {
    return "Back " + param;
  }

  /**
   * NativeアプリからUnityのコールバック呼出し例
   */
  public void FuncC(final String gameObjName, final String param) {
    // Delivers param to the onCallBack method of the GameObject named gameObjName.
    UnityPlayer.UnitySendMessage(gameObjName, "onCallBack", param);
  }
}
