/*
 * Declares the app's whole HTTP surface as a Retrofit interface, with each suspend method mapped
 * to one relative path; Retrofit builds the implementation from the annotations, so the base URL
 * and converters come from wherever the Retrofit instance is built. Every method returns
 * Response<T>, so a non-2xx status does not throw: callers check isSuccessful and read body(),
 * which is null on failure, or errorBody(). Typed models cover fixed shapes, while JsonObject,
 * JsonElement and ResponseBody carry loosely shaped or raw payloads, so the converter in use must
 * handle kotlinx.serialization JSON types. Several paths are declared more than once with
 * different body or result types, so one endpoint can be sent or read in more than one shape.
 */
package com.torvavia.qa.data

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

// Every endpoint the app uses.
interface Api {
    // ── auth ──
    @POST("_auth/login")
    suspend fun login(@Body body: LoginReq): Response<LoginResp>

    /**
     * Answers with the same LoginResp type as login, so the code that reads a login result can
     * also read the result of this second step. Paths here have no leading slash, so Retrofit
     * resolves them under any path the base URL already carries rather than from the host root.
     */
    @POST("_auth/mfa")
    suspend fun mfa(@Body body: MfaReq): Response<LoginResp>

    @POST("_auth/logout")
    suspend fun logout(): Response<ResponseBody>

    @GET("api/whoami")
    suspend fun whoami(): Response<WhoAmI>

    @GET("api/catalog")
    suspend fun catalog(): Response<Catalog>

    /**
     * Read as a raw JsonObject, so any key the server sends is kept, rather than only those a
     * fixed model declares.
     */
    @GET("api/version")
    suspend fun version(): Response<JsonObject>

    /**
     * Posts a typed DeviceReg; only the status and the raw body come back.
     */
    @POST("api/devices")
    suspend fun registerDevice(@Body body: DeviceReg): Response<ResponseBody>

    // ── Cases (Features) ──
    @GET("api/features")
    suspend fun features(
        @Query("app_id") appId: String = "",
        @Query("status") status: String = "",
        @Query("priority") priority: String = "",
        @Query("test_type") testType: String = "",
        @Query("tag") tag: String = "",
        @Query("q") q: String = "",
    ): Response<FeaturesResp>

    /**
     * The features list above always sends every filter key, because Retrofit drops only null
     * query values: a default of "" still goes out as, for example, status= with nothing after it.
     * This detail call decodes the reviews path as FeatureDetail, and featureDetailRaw reads the
     * same response as a JsonObject.
     */
    @GET("api/features/{id}/reviews")
    suspend fun featureDetail(@Path("id") id: Int): Response<FeatureDetail>

    // Same endpoint as featureDetail, read as a raw object
    @GET("api/features/{id}/reviews")
    suspend fun featureDetailRaw(@Path("id") id: Int): Response<JsonObject>

    /**
     * The feature file comes back as an undecoded ResponseBody, which no converter parses, so the
     * caller reads the bytes itself.
     */
    @GET("api/features/{fid}/feature")
    suspend fun featureGherkin(@Path("fid") fid: Int): Response<ResponseBody>

    @GET("api/features/{fid}/datasets")
    suspend fun featureDatasets(@Path("fid") fid: Int): Response<DatasetsResp>

    /**
     * Metadata edits are a free-form JsonObject, so only the keys the caller puts in are sent.
     */
    @POST("api/features/{fid}/meta")
    suspend fun updateFeatureMeta(@Path("fid") fid: Int, @Body body: JsonObject): Response<JsonObject>

    /**
     * The clone result is a raw JsonObject, so any id of the new case has to be read from it by
     * key.
     */
    @POST("api/features/{fid}/clone")
    suspend fun cloneFeature(@Path("fid") fid: Int, @Body body: JsonObject): Response<JsonObject>

    @GET("api/features/{fid}/attachments")
    suspend fun featureAttachments(@Path("fid") fid: Int): Response<AttachmentsResp>

    /**
     * Attachments are added with a JSON body, not multipart like uploadEvidence; removal below
     * needs both the case id and the attachment id in the path.
     */
    @POST("api/features/{fid}/attachments")
    suspend fun addFeatureAttachment(@Path("fid") fid: Int, @Body body: JsonObject): Response<JsonObject>

    @DELETE("api/features/{fid}/attachments/{aid}")
    suspend fun deleteFeatureAttachment(@Path("fid") fid: Int, @Path("aid") aid: Int): Response<ResponseBody>

    // Tracked reusable steps
    @GET("api/shared-steps")
    suspend fun sharedSteps(): Response<SharedStepsResp>

    @POST("api/features/{id}/skip")
    suspend fun skipFeature(@Path("id") id: Int, @Body body: SkipReq): Response<ResponseBody>

    // ── Reviews ──
    @POST("api/features/reviews/{rid}/approve")
    suspend fun approveReview(@Path("rid") rid: Int, @Body body: NoteReq): Response<ResponseBody>

    /**
     * approveReview takes a typed NoteReq, while reopen and signoff take free-form JsonObject
     * bodies; all three are keyed by the review id rid, not by a case id.
     */
    @POST("api/features/reviews/{rid}/reopen")
    suspend fun reopenReview(@Path("rid") rid: Int, @Body body: JsonObject): Response<ResponseBody>

    @POST("api/features/reviews/{rid}/signoff")
    suspend fun signoff(@Path("rid") rid: Int, @Body body: JsonObject): Response<ResponseBody>

    @GET("api/reviews/summary")
    suspend fun reviewsSummary(): Response<ReviewsSummary>

    // ── Defects ──
    @GET("api/issues")
    suspend fun issues(
        @Query("status") status: String = "",
        @Query("app_id") appId: String = "",
        @Query("severity") severity: String = "",
    ): Response<IssuesResp>

    // Same endpoint as issues, with an extra tag filter.
    @GET("api/issues")
    suspend fun issuesFiltered(
        @Query("status") status: String = "",
        @Query("app_id") appId: String = "",
        @Query("severity") severity: String = "",
        @Query("tag") tag: String = "",
    ): Response<IssuesResp>

    // Defects as raw objects; the detail / New-defect / edit screens read+send the raw object.
    @GET("api/issues")
    suspend fun issuesRaw(@Query("app_id") appId: String = ""): Response<JsonObject>

    /**
     * createIssue and createIssueRaw post to the same path and both decode an Issue.
     */
    @POST("api/issues")
    suspend fun createIssue(@Body body: NewIssue): Response<Issue>

    /**
     * The body is whatever JsonObject the caller builds, so the screen, not a model class, decides
     * which fields go out.
     */
    @POST("api/issues")
    suspend fun createIssueRaw(@Body body: JsonObject): Response<Issue>

    /**
     * Updates are POSTed to the defect's own path, not sent with PUT; the JsonObject is sent as
     * given and the updated Issue is decoded from the reply.
     */
    @POST("api/issues/{id}")
    suspend fun updateIssue(@Path("id") id: Int, @Body body: JsonObject): Response<Issue>

    @POST("api/evidence")
    @Multipart
    suspend fun uploadEvidence(@Part file: MultipartBody.Part): Response<EvidenceResp>

    // Linked records of a defect
    @GET("api/issues/{id}/links")
    suspend fun issueLinks(@Path("id") id: Int): Response<IssueLinksResp>

    // Link a defect to a requirement
    @POST("api/requirements/{rid}/link-issue")
    suspend fun linkIssue(@Path("rid") rid: Int, @Body body: JsonObject): Response<JsonObject>

    /**
     * DELETE with both the requirement id and the defect id in the path, matching the rid route
     * that linkIssue posts to.
     */
    @DELETE("api/requirements/{rid}/link-issue/{iid}")
    suspend fun unlinkIssue(@Path("rid") rid: Int, @Path("iid") iid: Int): Response<ResponseBody>

    // ── Suites & Runs ──
    @GET("api/suites")
    suspend fun suites(): Response<SuitesResp>

    @GET("api/runs")
    suspend fun runs(): Response<RunsResp>

    /**
     * run and runMeta share this path, so one response shape has to fit both Run and RunMeta.
     */
    @GET("api/runs/{id}")
    suspend fun run(@Path("id") id: Int): Response<Run>

    // Same endpoint as run, read into the separate RunMeta model.
    @GET("api/runs/{id}")
    suspend fun runMeta(@Path("id") id: Int): Response<RunMeta>

    // Per-case run history
    @GET("api/runs/compare")
    suspend fun runsCompare(@Query("feature_id") featureId: Int, @Query("configs") configs: String = ""): Response<CompareResp>

    /**
     * A suite run starts from a typed SuiteRunReq and returns a Run, whereas startRun below starts
     * from a single case id and returns StartRunResp.
     */
    @POST("api/runs")
    suspend fun startSuiteRun(@Body body: SuiteRunReq): Response<Run>

    @POST("api/features/{id}/start-run")
    suspend fun startRun(@Path("id") id: Int, @Body body: JsonObject): Response<StartRunResp>

    /**
     * recordStep posts a typed StepReq to the step path, while draftStep saves a JsonObject to
     * that step's draft sub-path; both put id and idx in the URL as decimal integers.
     */
    @POST("api/runs/{id}/steps/{idx}")
    suspend fun recordStep(@Path("id") id: Int, @Path("idx") idx: Int, @Body body: StepReq): Response<ResponseBody>

    // Save a per-step result draft.
    @POST("api/runs/{id}/steps/{idx}/draft")
    suspend fun draftStep(@Path("id") id: Int, @Path("idx") idx: Int, @Body body: JsonObject): Response<ResponseBody>

    /**
     * finishRun and reviewRun both decode the updated Run from the reply.
     */
    @POST("api/runs/{id}/finish")
    suspend fun finishRun(@Path("id") id: Int, @Body body: JsonObject): Response<Run>

    @POST("api/runs/{id}/review")
    suspend fun reviewRun(@Path("id") id: Int, @Body body: RunReviewReq): Response<Run>

    @DELETE("api/runs/{id}")
    suspend fun deleteRun(@Path("id") id: Int): Response<ResponseBody>

    @GET("api/features/{fid}/params")
    suspend fun featureParams(@Path("fid") fid: Int): Response<ParamsResp>

    // ── Exploratory ──
    @GET("api/sessions")
    suspend fun sessions(): Response<SessionsResp>

    @GET("api/sessions/{id}")
    suspend fun session(@Path("id") id: Int): Response<ExpSession>

    /**
     * Posts a typed NewSession but reads the reply as a raw JsonObject, so the new session's
     * fields are read by key.
     */
    @POST("api/sessions")
    suspend fun startSession(@Body body: NewSession): Response<JsonObject>

    @POST("api/sessions/{id}/note")
    suspend fun addSessionNote(@Path("id") id: Int, @Body body: SessionNoteReq): Response<JsonObject>

    @POST("api/sessions/{id}/end")
    suspend fun endSession(@Path("id") id: Int, @Body body: JsonObject): Response<JsonObject>

    @POST("api/sessions/{id}/to-issue")
    suspend fun sessionNoteToIssue(@Path("id") id: Int, @Body body: JsonObject): Response<JsonObject>

    @POST("api/issues/{id}/link-existing")
    suspend fun linkExisting(@Path("id") id: Int, @Body body: JsonObject): Response<JsonObject>

    /**
     * POSTs with no body, so Retrofit sends an empty one; the suggestion comes back as a raw
     * JsonObject.
     */
    @POST("api/issues/{id}/suggest-fix")
    suspend fun suggestFix(@Path("id") id: Int): Response<JsonObject>

    @POST("api/issues/{id}/approve-fix")
    suspend fun approveFix(@Path("id") id: Int, @Body body: JsonObject): Response<ResponseBody>

    @DELETE("api/issues/{id}")
    suspend fun deleteIssue(@Path("id") id: Int): Response<ResponseBody>

    @POST("api/issues/{id}/push-external")
    suspend fun pushExternal(@Path("id") id: Int, @Body body: JsonObject): Response<JsonObject>

    @POST("api/chat/pin")
    suspend fun chatPin(@Body body: JsonObject): Response<JsonObject>

    @GET("api/call/recent")
    suspend fun callRecent(): Response<JsonObject>

    /**
     * Neither query value has a default, so every call must supply both entity_type and entity_id.
     */
    @GET("api/comments")
    suspend fun comments(@Query("entity_type") entityType: String, @Query("entity_id") entityId: Int): Response<CommentsResp>

    @POST("api/comments")
    suspend fun addComment(@Body body: JsonObject): Response<JsonObject>

    @DELETE("api/comments/{id}")
    suspend fun deleteComment(@Path("id") id: Int): Response<ResponseBody>

    @GET("api/chat/threads")
    suspend fun chatThreads(): Response<JsonObject>

    /**
     * thread defaults to "" and after to 0, and both keys are always sent, since only null query
     * values are left out.
     */
    @GET("api/chat/messages")
    suspend fun chatMessages(@Query("thread") thread: String = "", @Query("after") after: Int = 0): Response<JsonObject>

    @POST("api/chat/send")
    suspend fun chatSend(@Body body: JsonObject): Response<JsonObject>

    @POST("api/chat/read")
    suspend fun chatRead(@Body body: JsonObject): Response<JsonObject>

    @POST("api/chat/react")
    suspend fun chatReact(@Body body: JsonObject): Response<JsonObject>

    @GET("api/chat/tracker")
    suspend fun chatTracker(): Response<JsonObject>

    /**
     * The call endpoints from here to callEnd exchange free-form JsonObject bodies in both
     * directions; callPoll is a plain GET, so updates arrive only when a caller polls again.
     */
    @POST("api/call/start")
    suspend fun callStart(@Body body: JsonObject): Response<JsonObject>

    @GET("api/call/poll")
    suspend fun callPoll(): Response<JsonObject>

    @POST("api/call/signal")
    suspend fun callSignal(@Body body: JsonObject): Response<JsonObject>

    @POST("api/call/answer")
    suspend fun callAnswer(@Body body: JsonObject): Response<JsonObject>

    @POST("api/call/end")
    suspend fun callEnd(@Body body: JsonObject): Response<JsonObject>

    // ── Requirements (Pulse) ──
    @GET("api/requirements")
    suspend fun requirements(@Query("app") app: String = "", @Query("status") status: String = "", @Query("q") q: String = ""): Response<RequirementsResp>

    @GET("api/requirements/{rid}")
    suspend fun requirementDetail(@Path("rid") rid: Int): Response<RequirementDetail>

    /**
     * q defaults to "", so the key is still sent as q= when no search text is given.
     */
    @GET("api/requirements/{rid}/candidate-cases")
    suspend fun candidateCases(@Path("rid") rid: Int, @Query("q") q: String = ""): Response<CandidatesResp>

    @POST("api/requirements/{rid}/link-case")
    suspend fun linkCase(@Path("rid") rid: Int, @Body body: JsonObject): Response<JsonObject>

    @DELETE("api/requirements/{rid}/link-case/{fid}")
    suspend fun unlinkCase(@Path("rid") rid: Int, @Path("fid") fid: Int): Response<ResponseBody>

    /**
     * Creation sends a typed NewRequirement, while the update below posts a JsonObject to the
     * requirement's own path.
     */
    @POST("api/requirements")
    suspend fun createRequirement(@Body body: NewRequirement): Response<JsonObject>

    @POST("api/requirements/{rid}")
    suspend fun updateRequirement(@Path("rid") rid: Int, @Body body: JsonObject): Response<JsonObject>

    @DELETE("api/requirements/{rid}")
    suspend fun deleteRequirement(@Path("rid") rid: Int): Response<ResponseBody>

    // ── Custom fields ──
    @GET("api/fields")
    suspend fun customFields(@Query("entity") entity: String, @Query("app") app: String = ""): Response<FieldsResp>

    // ── Bulk case operations ──
    @POST("api/features/bulk")
    suspend fun bulkFeatures(@Body body: BulkReq): Response<JsonObject>

    /**
     * bulkFeatures, bulkAssign and bulkCreateFeatures share one method and path and differ only in
     * body type, so the payload alone tells the server which bulk action is wanted.
     */
    @POST("api/features/bulk")
    suspend fun bulkAssign(@Body body: BulkAssignReq): Response<JsonObject>

    @POST("api/features/bulk")
    suspend fun bulkCreateFeatures(@Body body: JsonObject): Response<JsonObject>

    // ── Test Health tester split ──
    @GET("api/tester-work")
    suspend fun testerWork(
        @Query("tester") tester: String = "", @Query("plan_id") planId: String = "",
        @Query("app") app: String = "", @Query("status") status: String = "",
        @Query("days") days: Int = 30,
    ): Response<JsonObject>

    /**
     * days defaults to 30 here and in testerWork above, and the value is sent even when the caller
     * gives none.
     */
    @GET("api/tester-work/summary")
    suspend fun testerWorkSummary(@Query("days") days: Int = 30): Response<JsonObject>

    // — My Work —
    @GET("api/my-work")
    suspend fun myWork(@Query("tester") tester: String = ""): Response<MyWorkResp>

    @GET("api/my-work/next")
    suspend fun myWorkNext(): Response<JsonObject>

    @GET("api/testers")
    suspend fun testers(): Response<TestersResp>

    /**
     * Assignment posts a typed AssignReq to the case's own path and reads the reply as a raw
     * JsonObject.
     */
    @POST("api/features/{fid}/assign")
    suspend fun assignFeature(@Path("fid") fid: Int, @Body body: AssignReq): Response<JsonObject>

    // Bulk triage/plan lifecycle
    @POST("api/health/sweep")
    suspend fun healthSweep(@Body body: JsonObject): Response<SweepResp>

    @POST("api/tester-work/bulk-approve")
    suspend fun twBulkApprove(@Body body: TwBulkApproveReq): Response<JsonObject>

    @POST("api/tester-work/verify-approve")
    suspend fun twVerifyApprove(@Body body: TwVerifyApproveReq): Response<JsonObject>

    @POST("api/plans/{pid}/reopen")
    suspend fun planReopen(@Path("pid") pid: Int, @Body body: JsonObject): Response<JsonObject>

    /**
     * Same method and path as twVerifyApprove; only the request model differs.
     */
    @POST("api/tester-work/verify-approve")
    suspend fun twVerifyApproveAll(@Body body: TwVerifyApproveAllReq): Response<JsonObject>

    // — Code Changes (+ drill-down) —
    @GET("api/code/changes")
    suspend fun codeChanges(@Query("status") status: String = "", @Query("limit") limit: Int = 100): Response<ChangesResp>

    /**
     * approveChange and signoffChange take the change id with a typed NoteReq, as approveReview
     * does for reviews.
     */
    @POST("api/code/changes/{id}/approve")
    suspend fun approveChange(@Path("id") id: Int, @Body body: NoteReq): Response<ResponseBody>

    @POST("api/code/changes/{id}/signoff")
    suspend fun signoffChange(@Path("id") id: Int, @Body body: NoteReq): Response<ResponseBody>

    @GET("api/coverage")
    suspend fun coverage(): Response<Coverage>

    @GET("api/coverage/trend")
    suspend fun coverageTrend(@Query("days") days: Int = 30): Response<TrendResp>

    // ── Reports ──
    @GET("api/reports/defect-trend")
    suspend fun reportDefectTrend(): Response<ReportResp>

    /**
     * The defect-trend, burndown and throughput reports all decode into the same ReportResp model.
     */
    @GET("api/reports/burndown")
    suspend fun reportBurndown(): Response<ReportResp>

    @GET("api/reports/throughput")
    suspend fun reportThroughput(): Response<ReportResp>

    // Document reports
    @GET("api/reports/document")
    suspend fun reportDocument(@Query("type") type: String, @Query("id") id: Int = 0, @Query("format") format: String = "html"): Response<ResponseBody>

    // ── Test Health (Plans) ──
    @GET("api/plans")
    suspend fun plans(@Query("category") category: String? = null): Response<PlansResp>

    /**
     * plans above defaults category to null, which Retrofit leaves out of the URL entirely, unlike
     * the "" defaults elsewhere; reportDocument always sends id=0 and format=html when the caller
     * omits them.
     */
    @GET("api/plans/{pid}/configs")
    suspend fun planConfigs(@Path("pid") pid: Int): Response<ConfigsResp>

    /**
     * Posts to the same path that planConfigs reads, with the new configuration as a JsonObject.
     */
    @POST("api/plans/{pid}/configs")
    suspend fun setPlanConfigs(@Path("pid") pid: Int, @Body body: JsonObject): Response<JsonObject>

    @POST("api/plans/{pid}/clone")
    suspend fun clonePlan(@Path("pid") pid: Int, @Body body: JsonObject): Response<JsonObject>

    @GET("api/plans/{id}/cases")
    suspend fun planCases(@Path("id") id: Int): Response<PlanCases>

    @DELETE("api/assignments/{id}")
    suspend fun deletePlan(@Path("id") id: Int): Response<ResponseBody>

    /**
     * The preview posts a draft JsonObject and decodes PlanPreview; createPlan then posts a typed
     * NewPlan.
     */
    @POST("api/plans/preview")
    suspend fun planPreview(@Body body: JsonObject): Response<PlanPreview>

    @POST("api/plans")
    suspend fun createPlan(@Body body: NewPlan): Response<JsonObject>

    @POST("api/plans/{id}/start")
    suspend fun startPlan(@Path("id") id: Int, @Body body: JsonObject): Response<JsonObject>

    @POST("api/plans/{id}/close")
    suspend fun closePlan(@Path("id") id: Int, @Body body: JsonObject): Response<JsonObject>

    /**
     * A baseline is created from a typed NewBaseline; branching and merging are keyed by the
     * baseline id with JsonObject bodies.
     */
    @POST("api/baselines")
    suspend fun createBaseline(@Body body: NewBaseline): Response<JsonObject>

    @POST("api/baselines/{id}/branch")
    suspend fun branchBaseline(@Path("id") id: Int, @Body body: JsonObject): Response<JsonObject>

    @POST("api/baselines/{id}/merge")
    suspend fun mergeBaseline(@Path("id") id: Int, @Body body: JsonObject): Response<JsonObject>

    // ── Pulse: Configs CRUD ──
    @GET("api/configs")
    suspend fun configs(): Response<ConfigsResp>

    @POST("api/configs")
    suspend fun createConfig(@Body body: NewConfig): Response<JsonObject>

    /**
     * updateConfig is the only method in this interface sent with PUT; the other edits POST to the
     * item's own path.
     */
    @PUT("api/configs/{id}")
    suspend fun updateConfig(@Path("id") id: Int, @Body body: JsonObject): Response<JsonObject>

    @DELETE("api/configs/{id}")
    suspend fun deleteConfig(@Path("id") id: Int): Response<ResponseBody>

    // ── Pulse: Dashboards / Milestones / Baselines ──
    @GET("api/dashboards")
    suspend fun dashboards(): Response<DashboardsResp>

    /**
     * The dashboard list decodes into DashboardsResp, but a single dashboard is read as a raw
     * JsonObject.
     */
    @GET("api/dashboards/{id}")
    suspend fun dashboard(@Path("id") id: Int): Response<JsonObject>

    @GET("api/milestones")
    suspend fun milestones(): Response<MilestonesResp>

    @POST("api/milestones")
    suspend fun createMilestone(@Body body: NewMilestone): Response<JsonObject>

    @POST("api/milestones/{id}")
    suspend fun updateMilestone(@Path("id") id: Int, @Body body: JsonObject): Response<JsonObject>

    @DELETE("api/milestones/{id}")
    suspend fun deleteMilestone(@Path("id") id: Int): Response<ResponseBody>

    @GET("api/baselines")
    suspend fun baselines(@Query("app_id") appId: String = ""): Response<BaselinesResp>

    /**
     * against has no default, so every diff call names the second baseline id.
     */
    @GET("api/baselines/{id}/diff")
    suspend fun baselineDiff(@Path("id") id: Int, @Query("against") against: Int): Response<BaselineDiff>

    @GET("api/features/{fid}/versions")
    suspend fun featureVersions(@Path("fid") fid: Int): Response<VersionsResp>

    /**
     * a and b have no defaults, so both query values must be given.
     */
    @GET("api/features/{fid}/diff")
    suspend fun featureDiff(@Path("fid") fid: Int, @Query("a") a: Int, @Query("b") b: Int): Response<JsonObject>

    // ── AI generate ──
    @POST("api/features/author-steps")
    suspend fun authorSteps(@Body body: JsonObject): Response<JsonObject>

    // ── Activity ──
    @GET("api/activity/me")
    suspend fun activityMe(): Response<ActivityMe>

    @GET("api/activity")
    suspend fun activityAll(): Response<TeamActivity>

    /**
     * JsonElement accepts any JSON value, whether object, array or primitive, so the caller must
     * check which shape came back before reading it.
     */
    @GET("api/activity/alerts")
    suspend fun activityAlerts(): Response<JsonElement>

    /**
     * The beat posts a typed BeatReq and reads the reply as a raw JsonObject.
     */
    @POST("api/activity/beat")
    suspend fun beat(@Body body: BeatReq): Response<JsonObject>

    @POST("api/activity/where")
    suspend fun activityWhere(@Body body: JsonObject): Response<JsonObject>

    // ── Notifications ──
    @GET("api/notifications")
    suspend fun notifications(): Response<NotificationsResp>

    @POST("api/notifications/read")
    suspend fun markNotificationsRead(@Body body: MarkReadReq): Response<JsonObject>

    // ── Me / Administration ──
    @GET("api/tester-credits")
    suspend fun testerCredits(): Response<JsonElement>

    // App settings, read as a raw object. POST saves.
    @GET("api/settings")
    suspend fun settings(): Response<JsonObject>

    /**
     * Posts to the same path that settings reads, so an object read there can be edited and sent
     * back.
     */
    @POST("api/settings")
    suspend fun saveSettings(@Body body: JsonObject): Response<JsonObject>

    // ── Shared test_run tools ──
    @POST("api/tools/probe")
    suspend fun toolProbe(@Body body: JsonObject): Response<JsonObject>

    /**
     * toolDns and toolTls, like toolProbe, send a free-form JsonObject and decode the reply as a
     * raw JsonObject.
     */
    @POST("api/tools/dns")
    suspend fun toolDns(@Body body: JsonObject): Response<JsonObject>

    @POST("api/tools/tls")
    suspend fun toolTls(@Body body: JsonObject): Response<JsonObject>

    // ── Traceability ──
    @GET("api/traceability/matrix")
    suspend fun traceabilityMatrix(@Query("app") app: String = ""): Response<MatrixResp>
}
