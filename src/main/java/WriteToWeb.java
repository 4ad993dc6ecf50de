class WriteToWeb {
Fra fra;
java.net.URLConnection client;
String filename;
// The folder of the names files. The system property "upload" is the ftp:// URL of the folder they go to.
static final String folder = "c:\\ementoolLite\\skn\\";

public WriteToWeb(Fra fra,String filename) {
	this.fra = fra;
	this.filename = filename;

	if (connect()==false) {   //jǝg kunne ikke oprette forbindelse
		fra.errorText("Error","Can't upload name file");
	}

 }//constructor


/**
 * Copies the named file to the connection's output stream; any IOException returns false, which
 * the constructor reports.
 */
boolean connect() {
	try {
		client = new java.net.URL(System.getProperty("upload") + filename).openConnection();
		// The file's bytes are copied as they are; both streams close also when a read or write fails.
		try (java.io.OutputStream os = client.getOutputStream();
				java.io.InputStream in = new java.io.FileInputStream(folder+filename)) {
			int i;
			do {
				i = in.read();
				if (i != -1) os.write(i);
				} while(i != -1);
			}
    }
	catch (java.io.IOException e) { return false; }
	return true;
	}

}
