/*
 * Streams every message on one MQTT topic into the job as a string. run stays alive until cancel
 * clears the flag, then disconnects.
 */
package elsavia;

import java.util.Properties;

import org.apache.flink.streaming.api.functions.source.SourceFunction;
import org.eclipse.paho.client.mqttv3.MqttClient;

public class MQTTSource implements SourceFunction<String> {
	private final Properties props;
	/**
	 * Volatile because cancel is called on a different thread from the run loop.
	 */
	private volatile boolean running = true;

	public MQTTSource(Properties props) {
		this.props = props;
	}

	@Override
	public void run(SourceContext<String> ctx) throws Exception {
		MqttClient client = MQTTSink.connect(props, props.getProperty(MQTTSink.CLIENT_ID));
		try {
			client.subscribe(props.getProperty(MQTTSink.TOPIC), (topic, message) -> {
				// The callback fires on the client's own thread, so emitting happens under the
				// checkpoint lock.
				synchronized (ctx.getCheckpointLock()) {
					ctx.collect(new String(message.getPayload()));
				}
			});
			while (running) {
				Thread.sleep(100);
			}
		} finally {
			client.disconnect();
			client.close();
		}
	}

	@Override
	public void cancel() {
		running = false;
	}
}
