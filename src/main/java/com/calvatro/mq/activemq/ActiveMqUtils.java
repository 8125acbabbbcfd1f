/*
 * Builds the ActiveMQ pieces shared by the producer and consumer: a connection factory from the
 * configured broker address, the JSON message body, and a JMS selector derived from a consumer's
 * message filter.
 */
package com.calvatro.mq.activemq;

import com.calvatro.mq.common.MqUtils;
import com.calvatro.mq.common.ProtocolType;
import com.calvatro.mq.common.consumer.MessageFilter;
import com.calvatro.mq.common.inner.message.MqMessage;
import com.calvatro.mq.common.properties.OmqConfigUtil;
import com.calvatro.mq.common.protocol.json.JsonBinder;
import com.calvatro.mq.consumer.ConsumerConfig;
import com.calvatro.mq.producer.ProducerConfig;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Set;

import javax.jms.ConnectionFactory;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.commons.lang.StringUtils;

public class ActiveMqUtils {
    private static final String ACTIVE_MQ_NAME_SERVER_ADDRESS = "omq.activemq.address";
    /**
     * Reads omq.activemq.address, defaulting to null, and creates a new factory on every call.
     */
    public static ConnectionFactory getConnectionFactory() {
        String address = OmqConfigUtil.getProperty(ACTIVE_MQ_NAME_SERVER_ADDRESS,null);
        return new ActiveMQConnectionFactory(address);
    }
    public static String getMessageBody(Object content, Map<String, String> properties, String messageType,  ProtocolType protocolType, ProducerConfig producerConfig) throws UnsupportedEncodingException {
        MqMessage mqMessage = MqUtils.generateMqMessage(content,properties,messageType,protocolType,producerConfig);
        JsonBinder jsonBinder = JsonBinder.getNonEmptyBinder();
        return jsonBinder.toJson(mqMessage);
    }
    /**
     * A consumer with no filter configured makes getType fail, so a filter is required.
     */
    public static String getSubscribeExpression(ConsumerConfig config) {
        String subExpression = "";
        MessageFilter messageFilter = config.getMessageFilter();
        MessageFilter.FilterType filterType = messageFilter.getType();
        switch (filterType) {
            // An empty selector places no restriction on delivery.
            case AllMatch:
                subExpression = "";
                break;
            // Matches messages whose messageType property is one of the set's values.
            case InSet:
                Set<String> params = messageFilter.getParam();
                String[] messageTypes = params.toArray(new String[params.size()]);
                subExpression = buildSelector(messageTypes);
                break;
            // Any other filter type is rejected with a RuntimeException.
            default:
                throw new RuntimeException("不支持的消息过滤类型:" + filterType);

        }
        return subExpression;
    }
    /**
     * Doubles each single quote, the way JMS selector string literals escape them.
     */
    private static String escapeSingleQuote(String string) {
        return StringUtils.replace(string, "'", "''");
    }

    /**
     * For example, types "a" and "o'k" give messageType in('a','o''k'). An empty array gives an
     * empty string, so an empty set receives all messages. Element order follows the set's
     * iteration order.
     */
    private static String buildSelector(String[] messageTypes) {
        StringBuffer selector = new StringBuffer("");
        if (messageTypes.length > 0) {
            selector.append("messageType in(");
            for (int i = 0; i < messageTypes.length; i++) {
                if (i > 0) {
                    selector.append(",");
                }
                selector.append("'" + escapeSingleQuote(messageTypes[i]) + "'");
            }
            selector.append(")");
        }
        return selector.toString();
    }
}
