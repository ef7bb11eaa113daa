/*
 * Starts two local mosquitto brokers and publishes one retained message to each. It then runs
 * MultiSourceTest.main against both in a background thread and checks that both payloads arrive on
 * the first broker's "out" topic. The brokers are killed in finally, whatever the outcome.
 */
package elsavia;

import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;

public class MultiSourceJobTest {
	static MqttClient client(int port, String id) throws Exception {
		MqttClient client = new MqttClient("tcp://localhost:" + port, id, new MemoryPersistence());
		client.connect();
		return client;
	}

	@Test
	public void forwardsBothSourcesToSink() throws Exception {
		Process one = new ProcessBuilder("mosquitto", "-p", "18831").start();
		Process two = new ProcessBuilder("mosquitto", "-p", "18832").start();
		try {
			Thread.sleep(1000);
			BlockingQueue<String> received = new LinkedBlockingQueue<>();
			client(18831, "test_sub").subscribe("out", (topic, message) -> received.add(new String(message.getPayload())));
			// The retained flag lets subscribers that connect later, such as the job's, still
			// receive these messages.
			client(18831, "test_pub1").publish("in1", "one".getBytes(), 1, true);
			client(18832, "test_pub2").publish("in2", "two".getBytes(), 1, true);
			Thread job = new Thread(() -> {
				try {
					MultiSourceTest.main(new String[] {"--jobname", "test", "--sourcemqtt", "tcp://localhost:18831,tcp://localhost:18832",
						"--sinkmqtt", "tcp://localhost:18831", "--sourcetopic", "in1,in2", "--sinktopic", "out"});
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
			// As a daemon thread, the still-running job does not keep the JVM alive after the
			// test.
			job.setDaemon(true);
			job.start();
			Set<String> got = new HashSet<>();
			// poll returns null after 60 seconds without a message, which puts null in the set and
			// fails the assertion.
			got.add(received.poll(60, TimeUnit.SECONDS));
			got.add(received.poll(60, TimeUnit.SECONDS));
			assertEquals(Set.of("one", "two"), got);
		} finally {
			one.destroy();
			two.destroy();
		}
	}
}
