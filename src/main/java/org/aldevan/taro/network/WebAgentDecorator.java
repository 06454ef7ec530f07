package org.aldevan.taro.network;

import org.syterio.taro.commons.application.logs.Logger;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;

/**
 * The base decorator used to add functionality to {@link org.aldevan.taro.network.WebAgent}.
 */
public abstract class WebAgentDecorator extends WebAgent {

    protected Logger mLogger = TaroLoggerManager.getLogger();

    /**
     * Calls are forwarded to this agent; it is assigned only once, in the constructor.
     */
    protected WebAgent mDecoratedWebAgent;

    /**
     * The default constructor where the web agent that is being decorated is being assigned.
     */
    public WebAgentDecorator(WebAgent decoratedWebAgent) {
        mDecoratedWebAgent = decoratedWebAgent;
    }
}
