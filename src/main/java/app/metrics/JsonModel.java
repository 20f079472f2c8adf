package app.metrics;

/**
 * Base of the models that HttpTransport.fetch builds from a JSON reply. A model class has a public
 * constructor taking the reply's org.json.JSONObject.
 */
public abstract class JsonModel {
}
