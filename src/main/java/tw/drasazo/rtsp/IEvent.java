/*
 * Callbacks for NIO channel events: connect and read get the ready SelectionKey, write takes none,
 * and error receives an exception.
 */
package tw.drasazo.rtsp;

import java.io.IOException;
import java.nio.channels.SelectionKey;

public interface IEvent {
	/*
	 * 連線事件
	 */
	public void connect(SelectionKey key) throws IOException;
	
	/*
	 * 錯誤事件
	 */
	public void error(Exception e);
	
	/*
	 * 讀取事件
	 */
	public void read(SelectionKey key) throws IOException;
	
	/*
	 * 寫入事件
	 */
	public void write() throws IOException;
}
