/*
 * Defines the link to the game server as a Runnable that queues outgoing messages, sends requests,
 * counts bytes and time, and can stop or terminate.
 */
package cardgame;

import java.io.IOException;

/**
 * 与游戏服务器的通道，由HttpChannel和SocketChannel实现
 */
public interface Channel extends Runnable {
	/**
	 * 加入待发送的消息
	 */
	void enqueue(String msg);

	void clearQueue();

	void sendRequest(String message, boolean ignoreError) throws IOException;

	boolean isClosed();

	/**
	 * 发送"10"后关闭
	 */
	void stop();

	void terminate();

	long getTotalBytes();

	long getSentBytes();

	String getElapsedTime();

	void setPrior(boolean flag);

	void start();
}
