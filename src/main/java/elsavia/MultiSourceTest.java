/*
 * Builds and runs a streaming job that reads string messages from two MQTT brokers and republishes
 * them through one MQTT broker. Comma-separated broker and topic lists from the command line are
 * split and paired by position into Properties. The first two source configurations become
 * MQTTSource instances and the first sink configuration becomes an MQTTSink. The two source
 * streams are merged and written to that sink.
 */
package elsavia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.flink.api.java.utils.ParameterTool;
import org.apache.flink.streaming.api.datastream.DataStream;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;

public class MultiSourceTest {
	public static void main(String[] args) throws Exception {
		final StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment();

		// Values come from --key value arguments; a missing key makes get return null, and the
		// split calls below would then throw NullPointerException.
		ParameterTool parameters = ParameterTool.fromArgs(args);
		
		String jobname = parameters.get("jobname");
		String sourcebrokers = parameters.get("sourcemqtt");
		String sinkbroker = parameters.get("sinkmqtt");
		String sourcetopics = parameters.get("sourcetopic");
		String sinktopics = parameters.get("sinktopic");
		
		List<String> sourcebrokersList = Arrays.asList(sourcebrokers.split(","));
		
		List<String> sourcetopicsList = Arrays.asList(sourcetopics.split(","));
		
		List<String> sinktopicsList = Arrays.asList(sinktopics.split(","));
		
		// Every source shares one client id and every sink another, e.g. jobname "demo" gives
		// "demo_source" and "demo_sink".
		String sub_client_id = jobname + "_" + "source";
		String pub_client_id = jobname + "_" + "sink";
		
		// one source configuration per broker, paired with the topic at the same position
		List<Properties> mqttSourceProp = new ArrayList<>();
		// sourcetopicsList needs at least as many entries as there are brokers, or get(i) throws
		// IndexOutOfBoundsException.
		for (int i = 0; i < sourcebrokersList.size(); i++){
			Properties sourceProp = new Properties();
			sourceProp.setProperty("mqtt.client.id", String.format(sub_client_id));
			sourceProp.setProperty("mqtt.server.url", String.format(sourcebrokersList.get(i)));
			sourceProp.setProperty("mqtt.topic", String.format(sourcetopicsList.get(i)));
			sourceProp.setProperty("mqtt.username",	String.format("test"));
			sourceProp.setProperty("mqtt.password",	String.format("test"));
			mqttSourceProp.add(sourceProp);
		}

		List<Properties> mqttSinkProp = new ArrayList<>();
		for (int i = 0; i < sinktopicsList.size(); i++){
			Properties sinkProp = new Properties();
			sinkProp.setProperty(MQTTSink.CLIENT_ID, String.format(pub_client_id));
			sinkProp.setProperty(MQTTSink.URL, String.format(sinkbroker));
			sinkProp.setProperty(MQTTSink.TOPIC, String.format(sinktopicsList.get(i)));
			sinkProp.setProperty(MQTTSink.USERNAME, String.format("test"));
			sinkProp.setProperty(MQTTSink.PASSWORD, String.format("test"));
			mqttSinkProp.add(sinkProp);
		}
		
		// At least two source brokers are required; with only one, get(1) throws before any stream
		// is built.
		MQTTSource mqttSourceOne = new MQTTSource(mqttSourceProp.get(0));
		MQTTSource mqttSourceTwo = new MQTTSource(mqttSourceProp.get(1));
		
		MQTTSink mqttSink = new MQTTSink(mqttSinkProp.get(0));

		final DataStream<String> sourceOne = env.addSource(mqttSourceOne);
		final DataStream<String> sourceTwo = env.addSource(mqttSourceTwo);

		// union interleaves both streams with no ordering between their elements.
		sourceOne.union(sourceTwo).addSink(mqttSink);
		// The graph built above only starts running once execute submits it under jobname.
		env.execute(jobname);
	}
};
