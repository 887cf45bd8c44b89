package plantpulse.json;

/**
 * JSONArray
 *
 * Stand-in for the host platform's JSON array: org.json's JSONArray with the list-style members that
 * the event logics call.
 */
public class JSONArray extends org.json.JSONArray {

  public JSONArray add(Object value) {
    put(value);
    return this;
  }

  public int size() {
    return length();
  }

  @Override
  public JSONObject getJSONObject(int index) {
    return (JSONObject) super.getJSONObject(index);
  }
}
