package plantpulse.json;

/**
 * JSONObject
 *
 * Stand-in for the host platform's JSON object: org.json's JSONObject under the name that the event
 * logics import.
 */
public class JSONObject extends org.json.JSONObject {
}
