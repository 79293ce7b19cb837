// Stand-in for the Stapler web framework, not the real API: only what this plugin calls.
package org.kohsuke.stapler;

import jakarta.servlet.http.HttpServletResponse;

public interface StaplerResponse2 extends HttpServletResponse {
}
