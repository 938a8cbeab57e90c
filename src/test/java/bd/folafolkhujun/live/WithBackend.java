package bd.folafolkhujun.live;

import bd.folafolkhujun.live.stubs.BackendServer;

import org.junit.After;
import org.junit.Before;

/** Tests that talk to the backend stand-in get a fresh one each, on a free port. */
abstract class WithBackend {
    BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = BackendServer.start(0);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }
}
