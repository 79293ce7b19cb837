// Stand-in for the Stapler web framework, not the real API: only what this plugin calls.
package org.kohsuke.stapler;

import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;

public interface StaplerRequest2 extends HttpServletRequest {
    /** The view named name stored beside it's class, to forward the request to. */
    RequestDispatcher getView(Object it, String name) throws IOException;
}
