class Timer2 extends Thread {
volatile int time10ms = 0;
volatile boolean run = false;

public Timer2() {
	// Thread starts at construction; nothing counts until startTimer sets run.
	start();
	}

// counts time10ms down by one every 10 ms while the timer is running
public void run() {
	while(true) {
		try{sleep(10); } catch(InterruptedException e) {  };
		if(run && time10ms>0) --time10ms;
		}
	}

public void startTimer() {
	run = true;
	}

public void stopTimer() {
	run = false;
	}

}
