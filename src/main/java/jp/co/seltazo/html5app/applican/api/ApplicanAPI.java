package jp.co.seltazo.html5app.applican.api;

import org.json.JSONObject;

/**
 * JSから applican-api://{component}/{method} で呼び出されるAPIの基底クラス
 */
public abstract class ApplicanAPI {
  /**
   * APIメソッド呼び出し
   * @param method JSから呼び出されたメソッド名
   * @param params JSから渡された引数
   * @param cbID コールバックID
   */
  public abstract void execute(String method, JSONObject params, Integer cbID);
}
