class Timeout extends Thread {
volatile int time = 0;

public Timeout() {
	start();
	}

// counts time down by one every 10 ms and holds at zero; it always counts
public void run() {
	while(true) {
		try{sleep(10); } catch(InterruptedException e) {  };
		if(time>0) --time;
		}
	}

}
