/*
 * Runs a socket server whose listening socket is opened by the native StartUp call, and keeps one
 * XSession per client socket. Socket numbers handed to addAcceptSocket go into a static queue. The
 * AcceptThread drains that queue every 50 ms, checks each socket with the accepted hook and wraps
 * it in a session, keeping at most 64 sessions in the table. Sessions report send, receive,
 * disconnect and broken-pipe events back through the SessionCallbackFunc overrides, which forward
 * them to the protected hooks and drop sessions that have ended. The mutex guards the table and
 * every hook. Call initUpSSL before startUp so new sessions get the SSL method, and call
 * cleanUpSSL before cleanUp, because cleanUp resets sslMethod to 0.
 */
package com.bixolon.commonlib.server;

import com.bixolon.commonlib.log.LogService;
import com.bixolon.commonlib.network.XNetHelper;
import com.bixolon.commonlib.network.XOpenSSL;
import com.bixolon.commonlib.queue.BXLQueue;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Every session this server creates registers the server as its callback receiver, so session
 * events come back through the four overrides below.
 */
public class XServer implements XSession.SessionCallbackFunc {
    private final String TAG = "XServer";
    /**
     * addSession refuses a new socket once the table holds this many sessions. The same value sets
     * the list's initial capacity.
     */
    private final int MAX_SESSIONS = 64;

    /**
     * Java monitors are reentrant, so methods that hold this lock can call each other, as in
     * disconnect calling getSession and then removeSession. Subclass hooks also run while it is
     * held.
     */
    protected final Object mutex = new Object();

    /**
     * Static, so one queue is shared by every XServer instance. addAcceptSocket fills it and
     * AcceptThread.run drains it.
     */
    private static LinkedBlockingQueue<Integer> socketQueue = new LinkedBlockingQueue<Integer>();
    private ArrayList<XSession> xSessions = null;

    private AcceptThread acceptThread = null;
    /**
     * True tells the accept loop to stop at its next check. startUp clears it and cleanUp sets it
     * again.
     */
    protected boolean terminateListenThread = true;
    protected boolean isServerRunning = false;
    protected int listenPort = 0;
    /**
     * A value of 0 means sessions are created without SSL. createSession passes the current value
     * to each new session's init.
     */
    protected int sslMethod = 0;

    public XServer(){
        initResource();
    }

    /**
     * Runs from the constructor and at the end of cleanUp. It swaps in a new empty session table
     * and sets sslMethod back to 0 without calling the SSL cleanup functions.
     */
    private void initResource() {
        acceptThread = null;
        terminateListenThread = true;
        isServerRunning = false;
        listenPort = 0;
        sslMethod = 0;
        xSessions = new ArrayList<XSession>(MAX_SESSIONS);
    }

    /**
     * If any argument is rejected, the method returns without a signal and sslMethod keeps its old
     * value. The generic OpenSSL startup runs before the server-side one. Only sessions created
     * after this call use the new method.
     */
    public void initUpSSL(int repoSSLMethod, String certFilePath, String keyFilePath) {
        //init value & check
        if(repoSSLMethod == 0) return;
        if(certFilePath == null || certFilePath.isEmpty()) return;
        if(keyFilePath == null || keyFilePath.isEmpty()) return;

        sslMethod = repoSSLMethod;
        XOpenSSL.StartUp();
        XOpenSSLServer.StartUp(sslMethod, certFilePath, keyFilePath);
    }

    /**
     * Undoes initUpSSL in reverse order. A second call skips the cleanup calls because sslMethod
     * is already 0.
     */
    public void cleanUpSSL() {
        if (sslMethod > 0){
            XOpenSSLServer.CleanUp();
            XOpenSSL.CleanUp();
        }

        sslMethod = 0;
    }

    public int startUp(int portNumber){
        // A second call while the server is running returns 0, the same as success. It keeps the
        // old port and ignores portNumber.
        if (isServerRunning) return 0;

        // define local variables
        int serverStartUpError = 0;

        // init or reset resource
        terminateListenThread = false;
        // The flags are set before the native start and rolled back below if the start fails.
        isServerRunning = true;
        listenPort = portNumber;

        // remove all session if other sessions exist
        removeAllSession();

        // start up
        serverStartUpError = StartUp(listenPort);
        // Only -1 counts as a failure and is reported to the caller as 2000. Any other native
        // return value is treated as success.
        if ( serverStartUpError == -1 ) {
            // reset resource
            terminateListenThread = true;
            isServerRunning = false;

            // error
            return 2000;
        }

        // start listen thread
        acceptThread = new AcceptThread();
        // The accept thread starts only after the native listener has come up.
        acceptThread.start();

        return 0;
    }

    public void cleanUp() {
        // Does nothing if startUp never succeeded or cleanUp has already run.
        if (isServerRunning == false) return;

        // signal the accept thread to stop
        terminateListenThread = true;

        if (acceptThread != null){
            // The interrupt breaks the thread out of sleep(50) or take(). The InterruptedException
            // that follows ends the loop through its catch block, which logs it.
            acceptThread.interrupt();
        }

        CleanUp();

        // Closes every session and empties the table.
        removeAllSession();

        // sslMethod is set to 0 here, so cleanUpSSL called after cleanUp skips the SSL cleanup
        // calls.
        initResource();
    }

    protected boolean addSession(int socket) {
        XSession xSession = null;

        synchronized (mutex) {
            // check socket count
            if (getSessionCount() >= MAX_SESSIONS) {
                // With 64 sessions already held, the socket is refused. The accept thread then
                // shuts it down.
                LogService.LogE(2, TAG, "*************** Out of socket count");
                return false;
            }

            // create new client session
            if (xSessions != null) {
                xSession = createSession(socket);
            }

            // return error if new client session creation is failed
            if (xSession == null) {
                // This is reached when session init fails or the table is null. No entry is added.
                return false;
            }

            // insert session to session table
            xSessions.add(xSession);

            // done...
            return true;
        }
    }

    protected int getSessionCount() {
        synchronized (mutex) {
            return (xSessions != null) ? xSessions.size() : 0;
        }
    }

    /**
     * The session is initialised with the sslMethod in effect at creation time. The callback is
     * registered only after init succeeds, and a session that fails init is simply dropped.
     */
    protected XSession createSession(int socket) {
        XSession xSession = null;

        synchronized (mutex) {
            // create new client session
            xSession = new XSession();

            // init new XSession
            if (!xSession.init(socket, sslMethod)){
                return null;
            }
            xSession.registerCallbackFunc(this);

            return xSession;
        }
    }

    protected XSession getSession(int socket) {
        synchronized (mutex) {
            XSession xSession = null;
            // Scans the whole list. If two sessions share a socket number, the later one wins. The
            // result is null when none matches.
            for(XSession session: xSessions){
                if(session.getSocket() == socket) xSession = session;
            }

            return xSession;
        }
    }

    /**
     * An unknown socket number leaves the table unchanged.
     */
    protected void removeSession(int socket) {
        synchronized (mutex) {
            XSession xSession = getSession(socket);

            if (xSession != null) {
                xSessions.remove(xSession);
            }
        }
    }

    protected void removeSession(XSession xSession) {
        synchronized (mutex) {
            if (xSessions != null) {
                xSessions.remove(xSession);
            }
        }
    }

    protected void removeAllSession() {
        synchronized (mutex) {
            if (xSessions != null && getSessionCount() > 0) {
                // A copy, as a session's callbacks may take it off the table while it closes.
                for (XSession xSession : new ArrayList<XSession>(xSessions)) {
                    xSession.close(true);
                }
                // Clearing afterwards also removes any session that its own close callbacks did
                // not take off the table.
                xSessions.clear();
            }
        }
    }

    /**
     * bImmediately is passed straight to XSession.close. A socket with no session is ignored.
     */
    public void disconnect(int socket, boolean bImmediately) {
        synchronized (mutex) {
            XSession xSession = getSession(socket);

            // check if client session is found, disconnect it and delete from session table
            if (xSession != null) {
                xSession.close(bImmediately);
                removeSession(xSession);
            }
        }
    }

    public int send(int socket, byte[] dataToSend) {
        synchronized (mutex) {
            int sendLength = 0;

            // check if the target client is already existed or not
            XSession xSession = getSession(socket);

            // if exists, add data to sending buffer in it
            if (xSession != null) {
                // Returns whatever the session's send reports. It stays 0 when no session owns the
                // socket.
                sendLength = xSession.send(dataToSend);
            }else{
                LogService.LogD(2, TAG, "Send error : Session is null.");
            }

            return sendLength;
        }
    }

    //#region > callback

    @Override
    public void sessionSendCompleted(int socket) {
        // Forwards the event to the sendCompleted hook while holding the table lock.
        synchronized (mutex) {
            sendCompleted(socket);
        }
    }

    /**
     * Passes the session's receive buffer unchanged to the receiveCompleted hook, under the lock.
     */
    @Override
    public void sessionDataReceiveCompleted(int socket, BXLQueue receiveBuffer) {
        synchronized (mutex) {
            receiveCompleted(socket, receiveBuffer);;
        }
    }

    /**
     * The disconnected hook runs before the session is closed, so an override can still find it
     * with getSession.
     */
    @Override
    public void sessionDisconnected(int socket) {
        synchronized (mutex) {
            disconnected(socket);
            // Closes the session and removes it from the table, as sessionTerminated does.
            disconnect(socket, false);
        }
    }

    /**
     * Unlike sessionDisconnected, this does not call the disconnected hook. It only logs and
     * closes the session without the immediate flag.
     */
    @Override
    public void sessionTerminated(int socket) {
        synchronized (mutex) {
            LogService.LogE(3, TAG, "SessionTerminated(BrokenPipe) : " + socket);
            disconnect(socket, false);
        }
    }

    //#endregion

    public class AcceptThread extends Thread{
        @Override
        public void run() {
            try {
                // Takes only as many sockets as were queued when the round began, so take()
                // normally returns at once and the terminate flag is checked every round.
                while (true) {
                    int socketCount = socketQueue.size();

                    if(socketCount > 0) {
                        for (int idx = 0; idx < socketCount; idx++) {
                            int socket = socketQueue.take();
                            // A socket the hook rejects is shut down and never becomes a session.
                            if (!accepted(socket)) {
                                XNetHelper.ShutdownSocket(socket);
                                continue;
                            }
                            if (!addSession(socket)) {
                                XNetHelper.ShutdownSocket(socket);
                            }
                        }
                    }

                    // Polls every 50 ms. The stop flag is checked after the sleep, so one more
                    // batch can still be handled after cleanUp sets it.
                    sleep(50);

                    if(terminateListenThread) break;
                }
            }
            catch (Exception e) {
                // Any exception, including the interrupt from cleanUp, ends the thread after it is
                // logged.
                LogService.LogE(2, TAG, "AcceptThread : " + e.toString());
            }
        }
    }

    /**
     * The queue has no capacity limit, so add does not block. The socket waits there until the
     * accept thread's next poll.
     */
    private static void addAcceptSocket(int socket) {
        LogService.LogW(2, "XServer", "AddAcceptSocket : " + socket);

        socketQueue.add(socket);
    }

    //#region > socket event
    protected boolean accepted(int socket) {
        // By default every socket is accepted. An override can return false to have the socket
        // shut down. It runs while the mutex is held.
        synchronized (mutex) {
            LogService.LogW(2, TAG, "Accepted : " + socket);

            return true;
        }
    }

    /**
     * This hook and the two below only log by default. Overrides run under the mutex, with the
     * session still in the table.
     */
    protected void disconnected(int socket) {
        synchronized (mutex) {
            LogService.LogW(2, TAG, "Disconnected : " + socket);
        }
    }

    protected void sendCompleted(int socket) {
        synchronized (mutex) {
            LogService.LogW(2, TAG, "SendCompleted : " + socket);
        }
    }

    protected void receiveCompleted(int socket, BXLQueue data) {
        synchronized (mutex) {
            LogService.LogW(2, TAG, "ReceiveCompleted : " + socket);

        }
    }
    //#endregion > socket event


    //#region native
    public native int StartUp(int portNumber);
    public native void CleanUp();
    //#endregion
}
