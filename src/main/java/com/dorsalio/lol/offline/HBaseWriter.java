/*
 * Buffers messages in one bounded in-memory queue and drains it into HBase with a fixed pool of
 * writer threads. Callers push through write(), which waits while the queue is full; each
 * WriterThread repeatedly collects a batch of about 2048 content bytes, hands it to its own
 * HBaseStorage, and flushes that table's write buffer on a timer. The queue and thread list are
 * static and shared by every thread. getInstance() must build the pool before startup() starts it,
 * and shutdown() lets every thread empty the queue before it closes its storage.
 */
package com.dorsalio.lol.offline;

import com.dorsalio.lol.message.Message;
import com.dorsalio.lol.message.MessageFactory;
import com.dorsalio.lol.util.ConfUtil;

import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

public class HBaseWriter {
	private static Logger log = Logger.getLogger(HBaseWriter.class);
	
	private static int QUEUE_CAPASITY=20000;
	/**
	 * Created at class load with the default size, then replaced in the constructor by one sized
	 * from lol.off.hbasewriter.queuesize; all threads and write calls read this static field.
	 */
	static TipDeque<Message> queue = new TipDeque<Message>(QUEUE_CAPASITY);
	
	static List<WriterThread> ts = new ArrayList<WriterThread>();
	
	private static int THREAD_NUM=5;
	
	/** singleton */
	private static HBaseWriter _instance=null;
	private HBaseWriter() throws IOException{
		QUEUE_CAPASITY=ConfUtil.getConf().getInt("lol.off.hbasewriter.queuesize", 20000);
		THREAD_NUM=ConfUtil.getConf().getInt("lol.off.hbasewriter.threadnum", 5);
		queue = new TipDeque<Message>(QUEUE_CAPASITY);
	
		for(int i=0;i<THREAD_NUM;i++){
			WriterThread t = new WriterThread(i);
			ts.add(t);
		}
	}
	/**
	 * Double-checked locking makes the first caller build the pool once; later calls skip the
	 * lock.
	 */
	static HBaseWriter getInstance() throws IOException{
		if(_instance==null){
			synchronized(HBaseWriter.class){
				if(_instance==null)
					_instance=new HBaseWriter();
			}
		}
		return _instance;
	}
	void startup()
	{
		for(WriterThread t : ts){
			t.start();
		}
	}
	/**
	 * Never drops a message: it retries push_back, waiting on block_waitNotFull(10) between
	 * attempts, until the queue takes it.
	 */
	void write(Message m) throws InterruptedException{
		while(true){
			 boolean ok = queue.push_back(m);
			 if(ok) break;
			 else 
				 queue.block_waitNotFull(10);
		}
	}
	
	void write(List<Message> m) throws InterruptedException{
		for(Message message:m){
			write(message);
		}
	}
	
	/**
	 * Tries at most twice with one wait of timeout in between; if both pushes fail, the message is
	 * only logged and lost.
	 */
	void write(Message m, long timeout) throws InterruptedException{
		boolean ok = queue.push_back(m);
		if(!ok)
		{
			queue.block_waitNotFull(timeout);
			ok=queue.push_back(m);
			if(!ok) log.error("failed to write message"+m);
		}
	}
	
	/**
	 * The loop stops once the summed content bytes reach maxSize, so a batch can overshoot: with
	 * 1000-byte messages and maxSize 2048, it stops after the third, at 3000 bytes. An empty queue
	 * gets one block_waitElement(100) call per check, and a null pop ends the batch early.
	 */
	private void collect(List<Message> msgs,int maxSize) throws InterruptedException{
		int size=0;
		while(size<maxSize&&(!queue.empty() || queue.block_waitElement(100))){	
			Message m= queue.pop_front();
			if(m==null) break;
			msgs.add(m);
			size+=m.getContent().length;
		}
	}
	
	private static class WriterThread extends Thread{
		private Logger log = Logger.getLogger(WriterThread.class);
		CountDownLatch shutdownComplete = new CountDownLatch(1);
		volatile boolean stop=false;
		
		int id;
		String name;
		long count=0;
		
		HBaseStorage hbs;
		
		
		
		public WriterThread(int id) throws IOException{
			this.id=id;
			name="hbaseWriteThread-"+id;
			this.setName(name);
			this.setDaemon(false);
			
			hbs = new HBaseStorage();
		}
		

		@Override
		public void run(){
			log.info("Starting hbaseWriting thread "+this.id);
			int interval = ConfUtil.getConf().getInt("lol.off.hbasewriter.flushinterval", 5);
			long flushInterval=1000L*interval;
			//随机延迟启动
			try {
				// Staggers thread start by 0 to interval-1 whole seconds, so the periodic flushes
				// of different threads are not aligned. With the default of 5 the delay is 0–4000
				// ms. Random.nextInt rejects 0, so flushinterval must be positive.
				int tmp=new Random().nextInt(interval)*1000;
				sleep(tmp);
				log.info(name+"real doing job after sleep for:"+tmp);
			} catch (InterruptedException e2) {
				log.warn(e2);
			}
			try
			{
				HBaseWriter hbw = HBaseWriter.getInstance();
				List<Message> msgs=new ArrayList<Message>();
				long lastFlushTime=System.currentTimeMillis();
			
				// After stop is set, the loop keeps going until the shared queue is empty, so
				// queued messages are written before the storage is closed.
				while (!stop || !queue.empty()) {
					msgs.clear();
					try{
						hbw.collect(msgs, 2048);
						count+=msgs.size();
				
						hbs.insertMessage(msgs);
						if(log.isDebugEnabled()&& queue.size()!=0) log.debug("id:"+id+" count:"+ count+" queue:"+queue.size());		
						
						long curTime=System.currentTimeMillis();
						// When the buffer is empty, continue skips the lastFlushTime update, so
						// the check repeats on every later batch until there is data to flush.
						if(curTime-lastFlushTime>flushInterval){
							int wbufSize = hbs.getTable().getWriteBuffer().size();
							if(wbufSize==0) continue;
							log.info(name+" doing regualar flush:"+wbufSize);
							
							hbs.getTable().flushCommits();
							lastFlushTime=curTime;
						}
					}catch(Exception e){
						// The failed batch is pushed back through the blocking write, so it waits
						// for queue space rather than being lost.
						log.error(e);	
						try {
							/** put back */
							hbw.write(msgs);
						} catch (InterruptedException e1) {
							log.error(e1);
						}
					}	
				}
				hbs.close();				
			}catch(IOException e){
				log.error("error# ",e);
			}
			
			shutdownComplete.countDown();
			log.info("stop HbaseWriter thread "+id);
		}
		
		public void toStop(){stop=true;}
		
		public void shutdown(){
			try {	
				this.stop = true;
				this.shutdownComplete.await();
			} catch (Exception e) {
				log.error(String.format(name));
			}
		}
		
	}
	
	/**
	 * Sets every stop flag before waiting on any thread, so all threads drain the queue in
	 * parallel instead of one after another.
	 */
	public void shutdown(){
		for(WriterThread t:ts){
			t.toStop();
		}
		for(WriterThread t:ts){
			t.shutdown();
		}
	}
	
	/**
	 * Speed test: fills the queue with 10000 messages before any writer runs, so they fit only
	 * because the default capacity is 20000. It then starts the threads, polls until the queue is
	 * empty, and shuts down, which waits for the final flush and close.
	 */
	public static void main(String[] args) throws InterruptedException, IOException{
		HBaseConstants.TABLENAME="lol-test";
		
		HBaseWriter hbw= HBaseWriter.getInstance();
		String content ="[yh.nginx.error][2013-01-15 19:45:29][192.168.1.31][/usr/local/nginx/logs/error.log][386547598][2013/01/08 21:33:22 [alert] 716#0: accept4() failed (24: Too many open files)]";
		long prepareTime=System.currentTimeMillis();
		for(int i=0;i<10000;i++){
			Message m = MessageFactory.getInstance().createMessage("test.hbase.speed", content.getBytes(), "HBaseWriter", i);
			hbw.write(m, 100);
		}
		long startTime=System.currentTimeMillis();
		System.out.println("#start time: "+HBaseConstants.sdf.format(new Date(startTime)));
		hbw.startup();
		//等待队列写完	
		while(queue.size()!=0){Thread.sleep(10);}
		hbw.shutdown();
		long endTime= System.currentTimeMillis();
		System.out.println("#end time: "+HBaseConstants.sdf.format(new Date(endTime)));
		
		System.out.println("prepare time used: "+(startTime-prepareTime));
		System.out.println("write time used: "+(endTime-startTime));
	}
}
