package org.aldevan.taro.netServices;

import org.aldevan.taro.network.WebAgent;
import org.syterio.taro.commons.application.logs.Logger;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;

/**
 * Abstract web service to upload / download data from server
 */
public abstract class AbstractNetService {
    /**
     * Shared by subclasses for every request, and the target of stopCurrentConnectionAttempt, so
     * stopping acts on whatever request this agent is running.
     */
    protected WebAgent mWebAgent;
    protected final Logger mTaroLogger = TaroLoggerManager.getLogger();

    public AbstractNetService(WebAgent webAgent) {
        mWebAgent = webAgent;
    }

    /**
     * Stops immediate current web operation
     */
    public void stopCurrentConnectionAttempt() {
        mWebAgent.stopConnectionIfPossible();
    }
}
