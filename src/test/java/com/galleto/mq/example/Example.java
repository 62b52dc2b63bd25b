package com.galleto.mq.example;

import com.galleto.mq.Consumer;
import com.galleto.mq.Producer;
import com.galleto.mq.SendResult;
import com.galleto.mq.rocketmq.EmbeddedRocketMq;

import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;

/**
 * Sends each argument through the producer bean of example.xml and prints what its consumer's
 * listener gets, against the in-process name server and broker.
 */
public class Example {

	@SuppressWarnings("deprecation")
	public static void main(String[] args) throws Exception {
		// Set before placeholders are resolved, so a namesrvAddr placeholder in example.xml falls
		// back to this system property.
		System.setProperty("namesrvAddr", EmbeddedRocketMq.namesrvAddr());
		DefaultListableBeanFactory beans = new DefaultListableBeanFactory();
		new XmlBeanDefinitionReader(beans).loadBeanDefinitions("classpath:example.xml");
		// A bare bean factory applies no post-processors on its own, so without this call the
		// placeholders stay unresolved.
		new PropertyPlaceholderConfigurer().postProcessBeanFactory(beans);

		Producer producer = beans.getBean(Producer.class);
		Consumer consumer = beans.getBean(Consumer.class);
		producer.start();
		for (int i = 0; i < args.length; i++) {
			SendResult result = producer.send("example", "greeting", "key" + i, args[i]);
			System.out.println("sent key" + i + ": " + args[i] + " as " + result.getMsgId() + " " + result.getSendStatus());
		}
		// started after the first send, which creates the topic, so it finds the topic at once
		consumer.start();
		// Waits up to 60 s for one commit per argument. With no arguments this returns true at
		// once.
		boolean all = beans.getBean(PrintingListener.class).awaitConsumed(args.length);
		consumer.shutdown();
		producer.shutdown();
		EmbeddedRocketMq.shutdown();
		System.out.println(all ? "done" : "not every message arrived");
		// Exits with 1 when some message did not arrive, and also ends any client threads still
		// running.
		System.exit(all ? 0 : 1);
	}
}
