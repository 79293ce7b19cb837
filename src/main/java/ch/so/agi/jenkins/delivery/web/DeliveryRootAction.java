/*
 * Serves the Jenkins page under data-delivery, where a user lists eligible datasets and their
 * submissions, prepares a submission, uploads and seals a CSV file, reads its status and report,
 * and cancels or retries it. Every handler checks Jenkins READ and resolves the acting identity
 * through actor(). GET views first pass get(), and state changes first pass post(). A
 * DeliveryProblem is rendered through the problem view, except in doUpload, which answers with
 * JSON. The usual path is doPrepare redirecting to doUploadForm, then doUpload spooling the file,
 * sealing it through the ingestion API and returning the status URL.
 */
package ch.so.agi.jenkins.delivery.web;

import ch.so.agi.jenkins.delivery.client.DeliveryProblem;
import ch.so.agi.jenkins.delivery.client.IngestionApiClient;
import ch.so.agi.jenkins.delivery.client.Wire;
import ch.so.agi.jenkins.delivery.config.DeliveryPluginConfiguration;
import ch.so.agi.jenkins.delivery.identity.JenkinsOidcActorResolver;
import ch.so.agi.jenkins.delivery.identity.ServiceTokenClient;
import ch.so.agi.jenkins.delivery.queue.CsvJobProvisioner;
import ch.so.agi.jenkins.delivery.queue.DeliveryDispatcher;
import ch.so.agi.jenkins.delivery.steps.CsvDeliveryProcessor;
import ch.so.agi.jenkins.delivery.upload.IncomingUploadStore;
import ch.so.agi.jenkins.delivery.upload.MultipartCsv;

import hudson.Extension;
import hudson.model.RootAction;
import hudson.security.csrf.CrumbIssuer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import jenkins.model.Jenkins;

import org.kohsuke.stapler.StaplerRequest2;
import org.kohsuke.stapler.StaplerResponse2;
import org.kohsuke.stapler.interceptor.RequirePOST;

@Extension
public final class DeliveryRootAction implements RootAction {
  /**
   * The path segment returned here must match the literal in base(), or every redirect and status
   * URL points elsewhere.
   */
  @Override public String getUrlName() { return "data-delivery"; }
  @Override public String getDisplayName() { return "CSV-Anlieferung"; }
  @Override public String getIconFileName() { return "symbol-upload"; }

  /** Crumb field name and value for the views; empty when no crumb issuer is configured. */
  public String getCrumbField() {
    // When no crumb issuer exists the views get empty strings, but post() then rejects every state
    // change with 403.
    CrumbIssuer c = Jenkins.get().getCrumbIssuer(); return c == null ? "" : c.getCrumbRequestField();
  }
  public String getCrumb() {
    CrumbIssuer c = Jenkins.get().getCrumbIssuer(); return c == null ? "" : c.getCrumb();
  }

  /**
   * Forms render this as commandId; UUID.toString yields lowercase hex, which is the only form
   * uuid() accepts.
   */
  public String freshCommand() { return UUID.randomUUID().toString(); }

  public boolean isProcessingReady() {
    // Both the CSV processor and a current job provisioner are required; prepare, upload and retry
    // fail with 503 otherwise.
    return CsvDeliveryProcessor.ready() && CsvJobProvisioner.current() != null;
  }

  /**
   * One resolver instance is shared by all requests to this action.
   */
  private static final JenkinsOidcActorResolver IDENTITIES = new JenkinsOidcActorResolver();

  private JenkinsOidcActorResolver.UserTokenContext actor(StaplerRequest2 req) {
    // The READ check runs before the resolver is consulted, so identity resolution only happens
    // for users allowed to see Jenkins.
    Jenkins.get().checkPermission(Jenkins.READ);
    return IDENTITIES.current(req);
  }
  private void requireReady() {
    if (!isProcessingReady()) throw new DeliveryProblem(503, "PROCESSOR_NOT_READY");
  }
  /**
   * Built from the context path so redirects still work when Jenkins is not mounted at the server
   * root.
   */
  private String base(StaplerRequest2 req) { return req.getContextPath() + "/data-delivery/"; }

  private void view(StaplerRequest2 req, StaplerResponse2 res, String page) throws Exception {
    // Views carry per-user data and fresh command ids, so browsers must not cache them.
    res.setHeader("Cache-Control", "no-store");
    req.getView(this, page + ".jelly").forward(req, res);
  }
  private void fail(StaplerRequest2 req, StaplerResponse2 res, DeliveryProblem problem) throws Exception {
    res.setStatus(problem.status());
    req.setAttribute("problem", problem.getMessage());
    // The problem view uses these flags to offer a login for 401 or a hint when the principal code
    // is PRINCIPAL_UNKNOWN.
    req.setAttribute("loginRequired", problem.status() == 401);
    req.setAttribute("identityUnknown", "PRINCIPAL_UNKNOWN".equals(problem.code()));
    view(req, res, "problem");
  }

  private static void get(StaplerRequest2 req) {
    // Only GET is accepted; HEAD or any other method gets 405 even though these handlers lack
    // @RequirePOST.
    if (!"GET".equals(req.getMethod())) throw new DeliveryProblem(405, "INVALID_INPUT");
  }
  private static UUID uuid(String raw) {
    // Only canonical lowercase UUIDs match, so an uppercase form is rejected instead of being
    // normalized by UUID.fromString.
    if (raw == null || !raw.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")) throw DeliveryProblem.invalid();
    return UUID.fromString(raw);
  }
  private static String parameter(StaplerRequest2 req, String name, int max) {
    String[] values = req.getParameterValues(name);
    // Exactly one value is allowed, so a repeated parameter is rejected, and max counts chars, not
    // bytes.
    if (values == null || values.length != 1 || values[0].length() > max) throw DeliveryProblem.invalid();
    // Called only for its checks; its return value is ignored and the raw value is returned.
    Wire.unicode(values[0]);
    return values[0];
  }

  // State changes cannot be accepted on unrelated origins, must carry a valid Jenkins crumb, and
  // their bounded forms require an explicitly form-like media type. Multipart requests skip the
  // length and media-type check and must send the crumb as a header.
  private static void post(StaplerRequest2 req, boolean multipart) {
    DeliveryPluginConfiguration config = DeliveryPluginConfiguration.get();
    config.validate();
    // Exactly one Origin header equal to the configured public origin is required; a missing or
    // duplicated header fails.
    ArrayList<String> origins = Collections.list(req.getHeaders("Origin"));
    if (origins.size() != 1 || !config.getPublicOrigin().equals(origins.getFirst()))
      throw new DeliveryProblem(403, "NOT_AUTHORIZED");
    if (!multipart) {
      // A length of -1, as with chunked bodies, is rejected along with anything above 16,384
      // bytes.
      long length = req.getContentLengthLong();
      // Only the part before the first semicolon is compared, so a charset parameter is tolerated.
      if (length < 0 || length > 16_384 || req.getContentType() == null
          || !req.getContentType().split(";", 2)[0].equalsIgnoreCase("application/x-www-form-urlencoded"))
        throw DeliveryProblem.invalid();
    }
    CrumbIssuer issuer = Jenkins.get().getCrumbIssuer();
    if (issuer == null) throw new DeliveryProblem(403, "NOT_AUTHORIZED");
    String field = issuer.getCrumbRequestField();
    ArrayList<String> headers = Collections.list(req.getHeaders(field));
    String crumb = headers.size() == 1 ? headers.getFirst() : null;
    // A form field is read only when no crumb header was sent; two crumb headers leave crumb null
    // and end in 403.
    if (!multipart && headers.isEmpty()) crumb = parameter(req, field, 256);
    if (crumb == null || crumb.length() > 256
        || !issuer.validateCrumb(req, issuer.getDescriptor().getCrumbSalt(), crumb))
      throw new DeliveryProblem(403, "NOT_AUTHORIZED");
  }

  public void doIndex(StaplerRequest2 req, StaplerResponse2 res) throws Exception {
    try {
      get(req);
      var actor = actor(req);
      String search = req.getParameter("search");
      // Search is optional; an absent parameter lists everything and more than 100 chars is
      // rejected.
      if (search == null) search = "";
      if (search.length() > 100) throw DeliveryProblem.invalid();
      var api = new IngestionApiClient();
      req.setAttribute("eligible", api.listEligible(actor, search));
      req.setAttribute("submissions", api.list(actor));
      req.setAttribute("search", search);
      view(req, res, "index");
    } catch (DeliveryProblem p) { fail(req, res, p); }
  }

  @RequirePOST
  public void doIdentify(StaplerRequest2 req, StaplerResponse2 res) throws Exception {
    try {
      post(req, false);
      var actor = actor(req);
      // The commandId comes from freshCommand() in the rendered form.
      new IngestionApiClient().identify(actor, uuid(parameter(req, "commandId", 36)));
      redirect(res, base(req));
    } catch (DeliveryProblem p) { fail(req, res, p); }
  }

  @RequirePOST
  public void doPrepare(StaplerRequest2 req, StaplerResponse2 res) throws Exception {
    try {
      post(req, false);
      var actor = actor(req);
      requireReady();
      String mode = parameter(req, "mode", 12), digest = parameter(req, "configurationDigest", 64);
      // The digest must pass Wire.hash, and mode must be exactly replace or append; case is not
      // folded.
      if (!Set.of("replace", "append").contains(mode) || !Wire.hash(digest)) throw DeliveryProblem.invalid();
      var body = new Wire.Create(uuid(parameter(req, "datasetId", 36)), uuid(parameter(req, "issueId", 36)),
          mode, digest, parameter(req, "comment", 4_000));
      var created = new IngestionApiClient().create(actor, uuid(parameter(req, "commandId", 36)), body);
      // The submission id returned by the API, not one from the request, determines where the
      // upload form is opened.
      redirect(res, base(req) + "uploadForm?id=" + created.submissionId());
    } catch (DeliveryProblem p) { fail(req, res, p); }
  }

  public void doUploadForm(StaplerRequest2 req, StaplerResponse2 res) throws Exception {
    try {
      get(req);
      var actor = actor(req);
      requireReady();
      UUID id = uuid(parameter(req, "id", 36));
      var permit = new IngestionApiClient().uploadPermit(actor, id);
      // A permit for a different submission is treated as unavailable rather than shown.
      if (!id.equals(permit.submissionId())) throw DeliveryProblem.unavailable();
      req.setAttribute("submission", id.toString());
      req.setAttribute("uploadKey", UUID.randomUUID().toString());
      // The stricter limit wins: a permit of 50 MB with a configured 20 MB gives 20 MB.
      req.setAttribute("uploadLimit", Math.min(permit.maxBytes(), DeliveryPluginConfiguration.get().getMaxUploadBytes()));
      view(req, res, "upload");
    } catch (DeliveryProblem p) { fail(req, res, p); }
  }

  @RequirePOST
  public void doUpload(StaplerRequest2 req, StaplerResponse2 res) throws IOException {
    try {
      post(req, true);
      var actor = actor(req);
      requireReady();
      String query = req.getQueryString();
      // The query must be exactly "id=" plus a 36-char UUID, 39 chars in all, so any extra
      // parameter is rejected.
      if (query == null || !query.startsWith("id=") || query.length() != 39)
        throw new DeliveryProblem(400, "INVALID_UPLOAD_REFERENCE");
      UUID id = uuid(query.substring(3));
      var keys = Collections.list(req.getHeaders("Idempotency-Key"));
      // Checked here with its own error code so a bad key is told apart from a bad id.
      if (keys.size() != 1 || !keys.getFirst().matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}"))
        throw new DeliveryProblem(400, "INVALID_UPLOAD_COMMAND");
      UUID command = uuid(keys.getFirst());
      var api = new IngestionApiClient();
      // The permit and limit are fetched again rather than taken from the form, since the request
      // can be sent without it.
      var permit = api.uploadPermit(actor, id);
      if (!id.equals(permit.submissionId())) throw DeliveryProblem.unavailable();
      long limit = Math.min(permit.maxBytes(), DeliveryPluginConfiguration.get().getMaxUploadBytes());
      var spool = new IncomingUploadStore(Jenkins.get().getRootDir().toPath());
      // The multipart body is streamed into the spool under the limit; MultipartCsv gets the
      // spool's sink and maximum.
      var evidence = spool.receive(id, limit, (streamed, maximum) -> MultipartCsv.read(req, streamed, maximum));
      // The proof binds size, hash, name and spool reference under the plugin secret, matching the
      // values sent in the seal body.
      String proof = Wire.spoolProof(ServiceTokenClient.pluginSecret(), id, evidence.size(),
          evidence.sha256(), evidence.originalName(), evidence.privateSpoolReference());
      var created = api.seal(actor, id, command, new Wire.Seal(evidence.size(), evidence.sha256(),
          evidence.originalName(), evidence.privateSpoolReference(), proof));
      if (!id.equals(created.submissionId())) throw DeliveryProblem.unavailable();
      // Answers with 201 and JSON instead of a redirect, because this endpoint is called with a
      // multipart request and reports back.
      json(res, 201, Map.of("statusUrl", base(req) + "status?id=" + id));
    } catch (DeliveryProblem p) {
      json(res, p.status(), Map.of("code", p.code(), "message", p.getMessage()));
    } catch (IOException e) {
      var p = DeliveryProblem.unavailable();
      json(res, p.status(), Map.of("code", p.code(), "message", p.getMessage()));
    }
  }

  public void doStatus(StaplerRequest2 req, StaplerResponse2 res) throws Exception {
    try {
      get(req);
      var actor = actor(req);
      UUID id = uuid(parameter(req, "id", 36));
      req.setAttribute("delivery", new IngestionApiClient().getStatus(actor, id));
      view(req, res, "status");
    } catch (DeliveryProblem p) { fail(req, res, p); }
  }

  public void doReport(StaplerRequest2 req, StaplerResponse2 res) throws Exception {
    try {
      get(req);
      var actor = actor(req);
      UUID id = uuid(parameter(req, "id", 36));
      req.setAttribute("report", new IngestionApiClient().report(actor, id));
      view(req, res, "report");
    } catch (DeliveryProblem p) { fail(req, res, p); }
  }

  @RequirePOST
  public void doCancel(StaplerRequest2 req, StaplerResponse2 res) throws Exception {
    mutate(req, res, false);
  }

  @RequirePOST
  public void doRetry(StaplerRequest2 req, StaplerResponse2 res) throws Exception {
    mutate(req, res, true);
  }

  private void mutate(StaplerRequest2 req, StaplerResponse2 res, boolean retry) throws Exception {
    try {
      post(req, false);
      var actor = actor(req);
      // Retry needs the processor ready; cancel is allowed without it.
      if (retry) requireReady();
      UUID id = uuid(parameter(req, "id", 36));
      UUID command = uuid(parameter(req, "commandId", 36));
      long revision;
      // Nineteen chars fit any long; non-numeric or overflowing input becomes an invalid-input
      // problem.
      try { revision = Long.parseLong(parameter(req, "statusVersion", 19)); }
      catch (NumberFormatException e) { throw DeliveryProblem.invalid(); }
      var body = new Wire.Mutation(revision, parameter(req, "reason", 4_000));
      var api = new IngestionApiClient();
      if (retry) api.retry(actor, id, command, body);
      else {
        api.cancel(actor, id, command, body);
        // Local dispatch is cancelled only after the remote cancel returns; if that call throws,
        // the local job is left alone.
        DeliveryDispatcher.cancelLocal(id);
      }
      redirect(res, base(req) + "status?id=" + id);
    } catch (DeliveryProblem p) { fail(req, res, p); }
  }

  private static void redirect(StaplerResponse2 res, String location) {
    // 303 makes the browser follow with GET, so reloading the target does not resend the form.
    res.setStatus(303);
    res.setHeader("Location", location);
    res.setHeader("Cache-Control", "no-store");
  }
  private static void json(StaplerResponse2 res, int status, Object body) throws IOException {
    res.setStatus(status);
    res.setHeader("Cache-Control", "no-store");
    res.setContentType("application/json;charset=UTF-8");
    // Serialized with the shared Wire mapper, so error bodies carry only code and message.
    res.getOutputStream().write(Wire.JSON.writeValueAsBytes(body));
  }

  public String stateLabel(String state) {
    return switch (state) {
      case "UPLOADING" -> "Upload vorbereitet";
      case "READY" -> "Versiegelt; wartet auf Verarbeitung";
      case "QUEUED" -> "In Warteschlange";
      case "VALIDATING" -> "Eingang wird geprüft";
      case "STAGING", "READY_TO_COMMIT" -> "Verarbeitung läuft";
      case "COMMITTED" -> "Angenommen; SQL-Aktualisierung ausstehend";
      case "PUBLISHED" -> "Veröffentlicht";
      case "FAILED_RETRYABLE" -> "Technischer Fehler; neuer Versuch möglich";
      case "CANCELLED" -> "Abgebrochen";
      // Any state not listed, including unknown ones, reads as not accepted.
      default -> "Nicht angenommen";
    };
  }
  public boolean canCancel(String state) {
    // COMMITTED, PUBLISHED, CANCELLED and any unlisted state cannot be cancelled.
    return Set.of("UPLOADING", "READY", "QUEUED", "VALIDATING", "STAGING", "READY_TO_COMMIT",
        "FAILED_RETRYABLE").contains(state);
  }
}
