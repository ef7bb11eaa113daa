/*
 * Publishes each incoming stream string to an MQTT broker and provides the connect helper the
 * source also uses. Settings come from a Properties object keyed by the constants below: open
 * creates one client per parallel instance, invoke publishes through it, and close releases it.
 */
package elsavia;

import java.util.Properties;

import org.apache.flink.api.common.functions.OpenContext;
import org.apache.flink.streaming.api.functions.sink.RichSinkFunction;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MQTTSink extends RichSinkFunction<String> {
	public static final String CLIENT_ID = "mqtt.client.id";
	public static final String URL = "mqtt.server.url";
	public static final String TOPIC = "mqtt.topic";
	public static final String USERNAME = "mqtt.username";
	public static final String PASSWORD = "mqtt.password";

	private final Properties props;
	private transient MqttClient client;

	public MQTTSink(Properties props) {
		this.props = props;
	}

	/**
	 * Connects using the URL, username and password properties. PASSWORD must be set, because its
	 * value is converted to a char array.
	 */
	static MqttClient connect(Properties props, String clientId) throws Exception {
		MqttClient client = new MqttClient(props.getProperty(URL), clientId, new MemoryPersistence());
		MqttConnectOptions options = new MqttConnectOptions();
		options.setUserName(props.getProperty(USERNAME));
		options.setPassword(props.getProperty(PASSWORD).toCharArray());
		client.connect(options);
		return client;
	}

	@Override
	public void open(OpenContext openContext) throws Exception {
		// Appending the subtask index keeps client ids distinct across parallel instances, so id
		// "job" becomes "job_0" and "job_1".
		client = connect(props, props.getProperty(CLIENT_ID) + "_" + getRuntimeContext().getIndexOfThisSubtask());
	}

	@Override
	public void invoke(String value, Context context) throws Exception {
		// Publishes at QoS 1 without the retained flag.
		client.publish(props.getProperty(TOPIC), value.getBytes(), 1, false);
	}

	@Override
	public void close() throws Exception {
		client.disconnect();
		client.close();
	}
}
