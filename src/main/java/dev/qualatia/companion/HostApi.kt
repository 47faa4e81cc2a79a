/*
 * Talks to a host's HTTP API for the companion client and turns its loosely shaped JSON into app
 * models. Every request goes through the private request method, which adds a bearer token and the
 * protocol-version header, sends it through the injected HttpTransport, and turns a 401 into
 * AuthRequiredException and other non-2xx statuses into HostApiException. Most operations go
 * through call, which posts an operation id and arguments to /api/v1/call/<command> and returns
 * the response's data field. Collaboration operations are nested one level deeper, inside the
 * collaboration_call command. Many read methods wrap their calls in runCatching, so any failure,
 * authentication included, becomes an empty or null result, while write methods let exceptions
 * reach the caller.
 */
package dev.qualatia.companion

import dev.qualatia.remote.v1.JsonValue
import dev.qualatia.remote.v1.RemoteEvent
import dev.qualatia.remote.v1.ServerCapabilities
import java.util.UUID

/**
 * The only state is the transport and the protocol version. The version is sent as the
 * x-dimo-protocol-version header on every request built by request, and it falls back to
 * DEFAULT_VERSION when the constructor is not given one.
 */
class HostApi(
    private val transport: HttpTransport,
    private val protocolVersion: String = DEFAULT_VERSION,
) {
    /**
     * Bypasses request, so no token or version header is sent. A 401 or any other non-2xx status
     * gives false instead of throwing. Exceptions thrown by the transport itself are not caught
     * here.
     */
    fun health(origin: HostOrigin): Boolean {
        val response = transport.execute("GET", origin.resolve("/health"), emptyMap(), null)
        return response.status in 200..299
    }

    /**
     * Reads the REST route directly rather than going through call, so the whole response body is
     * parsed as capabilities instead of a data field.
     */
    fun capabilities(origin: HostOrigin, token: String): ServerCapabilities =
        parseServerCapabilities(request(origin, token, "GET", "/api/v1/capabilities", null))

    /**
     * One GET serves both results: the same body is parsed once for capabilities and once for
     * reachability targets, so the two always describe the same response.
     */
    fun capabilitiesWithReachability(origin: HostOrigin, token: String): Pair<ServerCapabilities, List<ReachabilityTarget>> {
        val body = request(origin, token, "GET", "/api/v1/capabilities", null)
        return parseServerCapabilities(body) to parseServerReachability(body)
    }

    /**
     * Revokes a device through a DELETE on the REST route. deviceId is placed straight into the
     * path, and errors from request propagate.
     */
    fun revoke(origin: HostOrigin, token: String, deviceId: String) {
        request(origin, token, "DELETE", "/api/v1/auth/devices/$deviceId", null)
    }

    /**
     * Asks for at most 100 conversations from the last sinceDays days. Numbers go out as Double,
     * the form every numeric argument in this class uses. The ordered map keeps the projectId key
     * even when it is null.
     */
    fun listRecent(
        origin: HostOrigin,
        token: String,
        sinceDays: Int = 3,
        projectId: String? = null,
    ): List<ConversationSummary> =
        parseSummaries(call(origin, token, "conversation_list_recent", linkedMapOf<String, Any?>("limit" to 100.0, "sinceDays" to sinceDays.toDouble(), "projectId" to projectId)))

    /**
     * Data that is not an array gives an empty list through parseSummaries, and entries without an
     * id are dropped.
     */
    fun listForWorkspace(
        origin: HostOrigin,
        token: String,
        workspaceId: String,
    ): List<ConversationSummary> =
        parseSummaries(call(origin, token, "conversation_list", mapOf("workspaceId" to workspaceId)))

    /**
     * Parses the conversation catalog payload together with the optional agent
     * management bar payload.
     */
    fun catalog(origin: HostOrigin, token: String): SessionCatalog {
        // Failures of this first call are not caught and reach the caller. A payload that is not
        // an object gives an empty catalog without making the agent request.
        val payload = call(origin, token, "conversation_catalog", emptyMap()).asObject()
            ?: return SessionCatalog(emptyList(), emptyList(), emptyList())
        // The agent management bar is optional. Any failure of this second call, including an
        // authentication error, leaves agentPayload null, and that null is handed to
        // parseCatalogAgents.
        val agentPayload = runCatching {
            call(origin, token, "agent_management_bar", emptyMap())
        }.getOrNull()
        return SessionCatalog(
            projects = payload.arrOrNull("projects").orEmpty().mapNotNull { item ->
                val project = item.asObject() ?: return@mapNotNull null
                // Projects are not filtered on blank fields, unlike tags below, so a project row
                // with no id is still kept.
                CatalogProject(project.textAny("id"), project.textAny("name"), project.textAny("path"))
            },
            workspaces = payload.arrOrNull("workspaces").orEmpty().mapNotNull { item ->
                val workspace = item.asObject() ?: return@mapNotNull null
                // The owning project id is accepted under both the camelCase and the snake_case
                // spelling.
                CatalogWorkspace(
                    workspace.textAny("id"),
                    workspace.textAny("projectId", "project_id"),
                    workspace.textAny("name"),
                    workspace.textAny("branch"),
                )
            },
            agents = parseCatalogAgents(payload, agentPayload),
            tags = payload.arrOrNull("tags").orEmpty().mapNotNull { item ->
                val tag = item.asObject() ?: return@mapNotNull null
                // A tag name may arrive under three spellings. Only a blank name drops the tag; a
                // blank id or content is kept.
                val name = tag.textAny("name", "tagName", "tag_name")
                if (name.isBlank()) null else CatalogTag(tag.textAny("id"), name, tag.textAny("content"))
            },
        )
    }

    /**
     * A blank workspaceId is turned into null before sending, so the host never receives an empty
     * workspace scope.
     */
    fun listSlashCommands(
        origin: HostOrigin,
        token: String,
        agentId: String,
        workspaceId: String? = null,
    ): List<ComposerToken> {
        // getOrElse returns from listSlashCommands itself, so any failure of the call, including
        // AuthRequiredException, yields an empty list.
        val response = runCatching {
            call(
                origin,
                token,
                "conversation_slash_commands",
                linkedMapOf("agentId" to agentId, "workspaceId" to workspaceId?.takeIf(String::isNotBlank)),
            )
        }.getOrElse { return emptyList() }
        // The data may be a bare array or an object holding a commands array. Anything else gives
        // no rows.
        val rows =
            response.asArray()?.value
                ?: response.asObject()?.arrOrNull("commands")
                ?: emptyList()
        return rows.mapNotNull { item ->
            val obj = item.asObject() ?: return@mapNotNull null
            // A leading slash is stripped, so /build and build give the same name. A name that is
            // only a slash becomes blank and is skipped.
            val name = obj.textAny("name").removePrefix("/")
            if (name.isBlank()) return@mapNotNull null
            // A missing kind counts as skill, and a missing source id falls back to the command
            // name. Both defaults feed the value and key below.
            val sourceKind = obj.textAny("sourceKind", "source_kind").ifBlank { "skill" }
            val sourceId = obj.textAny("sourceId", "source_id").ifBlank { name }
            // The key joins kind, source and name; for example kind skill, source lint and name
            // review give skill:lint:review. Same-named commands from different sources therefore
            // stay distinct.
            ComposerToken(
                prefix = TokenPrefix.Slash,
                name = name,
                value = obj.textAny("value").ifBlank {
                    // When the host sends no value to insert, skills get a qualified form: source
                    // lint and name review give /skill:lint:review. Any other kind just gives
                    // /review.
                    if (sourceKind == "skill") "/skill:$sourceId:$name" else "/$name"
                },
                description = obj.textAny("description"),
                key = "$sourceKind:$sourceId:$name",
            )
        }
    }

    /**
     * Returns a flat list of workspace entries. workspaceTree also uses it as its root-level
     * fallback.
     */
    fun listWorkspaceEntries(
        origin: HostOrigin,
        token: String,
        workspaceId: String,
    ): List<WorkspaceEntry> {
        // call yields JsonValue.Null rather than null when data is absent. So only a failed call
        // reaches this early empty return; other shapes fall through to the row selection.
        val response =
            runCatching {
                call(
                    origin,
                    token,
                    "conversation_workspace_entries",
                    mapOf("workspaceId" to workspaceId),
                )
            }.getOrNull() ?: return emptyList()
        val rows =
            response.asArray()?.value
                ?: response.asObject()?.arrOrNull("entries")
                ?: emptyList()
        return rows.mapNotNull { item ->
            val obj = item.asObject() ?: return@mapNotNull null
            val name = obj.textAny("name")
            // Entries without a name are dropped. This is the only filter applied to rows.
            if (name.isBlank()) {
                null
            } else {
                // The path falls back to the name. The directory flag is read from three spellings
                // and is false when none of them gives a boolean.
                WorkspaceEntry(
                    name = name,
                    path = obj.textAny("path").ifBlank { name },
                    directory = obj.boolOrNull("directory") ?: obj.boolOrNull("isDirectory") ?: obj.boolOrNull("is_directory") ?: false,
                )
            }
        }
    }

    /**
     * Reads one directory level. A blank path stands for the workspace root, which also decides
     * the fallback and how missing entry paths are built.
     */
    fun workspaceTree(
        origin: HostOrigin,
        token: String,
        workspaceId: String,
        path: String = "",
    ): WorkspaceTree {
        // A failed call and a response that is not an object both leave obj null.
        val obj =
            runCatching {
                call(
                    origin,
                    token,
                    "conversation_workspace_tree",
                    mapOf("workspaceId" to workspaceId, "path" to path),
                ).asObject()
            }.getOrNull()
        // At the root, the flat entry listing is used, so top-level entries still appear when the
        // tree command fails. For a subdirectory, an empty, untruncated tree is returned instead.
        if (obj == null) {
            return WorkspaceTree(
                path = path,
                entries = if (path.isBlank()) listWorkspaceEntries(origin, token, workspaceId) else emptyList(),
                truncated = false,
            )
        }
        val entries =
            obj.arrOrNull("entries").orEmpty().mapNotNull { item ->
                val row = item.asObject() ?: return@mapNotNull null
                val name = row.textAny("name")
                if (name.isBlank()) {
                    null
                } else {
                    // Tries three boolean spellings and then a kind field equal to directory.
                    // Unlike listWorkspaceEntries, a row without a flag can still count as a
                    // directory.
                    val isDirectory = row.boolOrNull("directory")
                        ?: row.boolOrNull("isDirectory")
                        ?: row.boolOrNull("is_directory")
                        ?: (row.textAny("kind") == "directory")
                    WorkspaceEntry(
                        name = name,
                        path = row.textAny("path").ifBlank { if (path.isBlank()) name else "$path/$name" },
                        directory = isDirectory,
                    )
                }
            }
        // The host's own path takes precedence over the requested one when present, and truncated
        // is false unless the host says otherwise.
        return WorkspaceTree(
            path = obj.textAny("path").ifBlank { path },
            entries = entries,
            truncated = obj.boolOrNull("truncated") ?: false,
        )
    }

    /**
     * Unlike the listing methods, call failures propagate here. Only a response that is not an
     * object gives a placeholder with size 0, both flags false and null content.
     */
    fun workspaceFile(
        origin: HostOrigin,
        token: String,
        workspaceId: String,
        path: String,
    ): WorkspaceFile {
        val obj =
            call(
                origin,
                token,
                "conversation_workspace_file",
                mapOf("workspaceId" to workspaceId, "path" to path),
            ).asObject()
                ?: return WorkspaceFile(path, 0, false, false, null)
        // size arrives as a Long and is narrowed with toInt, and a missing size becomes 0. A null
        // content is kept as null rather than turned into text.
        return WorkspaceFile(
            path = obj.textAny("path").ifBlank { path },
            size = (obj.longOrNull("size") ?: 0L).toInt(),
            binary =
                obj.boolOrNull("binary")
                    ?: obj.boolOrNull("is_binary")
                    ?: false,
            truncated = obj.boolOrNull("truncated") ?: false,
            content = obj.textOrNull("content"),
        )
    }

    /**
     * Blank ids are left out of the arguments instead of being sent empty, so the diff can be
     * scoped by workspace, by conversation, by both, or by neither.
     */
    fun workspaceDiff(
        origin: HostOrigin,
        token: String,
        workspaceId: String,
        conversationId: String = "",
    ): List<FileDiff> {
        // Any failure becomes null, and the null-aware chain below then gives no rows.
        val response =
            runCatching {
                call(
                    origin,
                    token,
                    "conversation_workspace_diff",
                    buildMap<String, Any?> {
                        if (workspaceId.isNotBlank()) put("workspaceId", workspaceId)
                        if (conversationId.isNotBlank()) put("conversationId", conversationId)
                    },
                )
            }.getOrNull()
        // Rows come either from a bare array or from an object's files, diffs or items list.
        val rows =
            response?.asArray()?.value
                ?: response?.asObject()?.arrOrNull("files", "diffs", "items")
                ?: emptyList()
        return rows.mapNotNull { item ->
            val obj = item.asObject() ?: return@mapNotNull null
            // The file path may come from four fields. Rows where it is blank are skipped.
            val path = obj.textAny("path", "filePath", "file_path", "name")
            if (path.isBlank()) {
                null
            } else {
                // Status defaults to M, and the patch text may sit under diff, patch or content.
                // An absent patch reaches fromEntry as whatever textAny returns.
                FileDiff.fromEntry(
                    path = path,
                    status = obj.textAny("status", "kind").ifBlank { "M" },
                    diff = obj.textAny("diff", "patch", "content"),
                    isBinary = obj.boolOrNull("is_binary") ?: obj.boolOrNull("binary") ?: false,
                    truncated = obj.boolOrNull("truncated") ?: false,
                )
            }
        }
    }

    /**
     * Like the other mutating commands below, this does not catch errors, so failures from call
     * reach the caller.
     */
    fun archiveConversation(
        origin: HostOrigin,
        token: String,
        conversationId: String,
    ) {
        call(origin, token, "conversation_archive", mapOf("conversationId" to conversationId))
    }

    /**
     * pinned is sent as a JSON boolean, not as text.
     */
    fun setConversationPinned(
        origin: HostOrigin,
        token: String,
        conversationId: String,
        pinned: Boolean,
    ) {
        call(
            origin,
            token,
            "conversation_set_pinned",
            mapOf("conversationId" to conversationId, "pinned" to pinned),
        )
    }

    /**
     * Errors, including AuthRequiredException, reach the caller.
     */
    fun deleteConversation(
        origin: HostOrigin,
        token: String,
        conversationId: String,
    ) {
        call(origin, token, "conversation_delete", mapOf("conversationId" to conversationId))
    }

    /**
     * The title is sent unchanged; no trimming or blank check happens here.
     */
    fun renameConversation(
        origin: HostOrigin,
        token: String,
        conversationId: String,
        title: String,
    ) {
        call(
            origin,
            token,
            "conversation_rename",
            mapOf("conversationId" to conversationId, "title" to title),
        )
    }

    /**
     * The status string is passed through as given, so the host decides which values it accepts.
     */
    fun setConversationStatus(
        origin: HostOrigin,
        token: String,
        conversationId: String,
        status: String,
    ) {
        call(
            origin,
            token,
            "conversation_set_status",
            mapOf("conversationId" to conversationId, "status" to status),
        )
    }

    /**
     * Lists the relative paths of a conversation's artifacts; failures yield an
     * empty list.
     */
    fun listArtifacts(
        origin: HostOrigin,
        token: String,
        conversationId: String,
    ): List<String> {
        // Asks for at most 20 artifacts. The orEmpty on the object branch makes any successful
        // response produce a list, so only a failed call reaches the early empty return.
        val rows =
            runCatching {
                call(
                    origin,
                    token,
                    "artifact_list",
                    mapOf("conversationId" to conversationId, "limit" to 20.0),
                )
            }.getOrNull()?.let { raw ->
                raw.asArray()?.value ?: raw.asObject()?.arrOrNull("artifacts").orEmpty()
            } ?: return emptyList()
        return rows.mapNotNull { item ->
            val obj = item.asObject() ?: return@mapNotNull null
            // Each row contributes a path taken from relativePath, relative_path, path or name.
            // Rows where that text is blank are skipped.
            obj.textAny("relativePath", "relative_path", "path", "name").takeIf { it.isNotBlank() }
        }
    }

    /**
     * Errors from call propagate; nothing is returned.
     */
    fun setSessionMode(
        origin: HostOrigin,
        token: String,
        conversationId: String,
        modeId: String,
    ) {
        call(
            origin,
            token,
            "conversation_set_session_mode",
            mapOf("conversationId" to conversationId, "modeId" to modeId),
        )
    }

    /**
     * Both key and value are sent as strings, whatever type the option has on the host.
     */
    fun setSessionConfigOption(
        origin: HostOrigin,
        token: String,
        conversationId: String,
        key: String,
        value: String,
    ) {
        call(
            origin,
            token,
            "conversation_set_session_config_option",
            mapOf("conversationId" to conversationId, "key" to key, "value" to value),
        )
    }

    /**
     * branch may be null, and the ordered map still carries the key. A response that is not an
     * object throws IllegalStateException, so callers get either a workspace model or an
     * exception.
     */
    fun createWorkspace(
        origin: HostOrigin,
        token: String,
        projectId: String,
        name: String,
        branch: String?,
    ): CatalogWorkspace {
        val obj =
            call(
                origin,
                token,
                "conversation_workspace_create",
                linkedMapOf("projectId" to projectId, "name" to name, "branch" to branch),
            ).asObject() ?: throw IllegalStateException("workspace payload missing")
        return CatalogWorkspace(
            obj.textAny("id"),
            obj.textAny("projectId", "project_id"),
            obj.textAny("name"),
            obj.textAny("branch"),
        )
    }

    /**
     * parseSummary throws IllegalStateException when the response has no object with an id. A
     * returned summary therefore always carries an id from the host.
     */
    fun createConversation(
        origin: HostOrigin,
        token: String,
        workspaceId: String,
        agentId: String,
        title: String?,
        initialPrompt: String?,
    ): ConversationSummary = parseSummary(
        call(
            origin,
            token,
            "conversation_create",
            linkedMapOf("workspaceId" to workspaceId, "agentId" to agentId, "title" to title, "initialPrompt" to initialPrompt),
        ),
    )

    /**
     * Unlike most commands, the arguments are nested under a request object, with agent, workspace
     * and text inside a payload object.
     */
    fun submitInput(
        origin: HostOrigin,
        token: String,
        conversationId: String,
        agentId: String,
        workspaceId: String,
        text: String,
    ) {
        call(
            origin,
            token,
            "conversation_input_submit",
            mapOf("request" to mapOf("conversationId" to conversationId, "payload" to mapOf("agentId" to agentId, "workspaceId" to workspaceId, "text" to text))),
        )
    }

    /**
     * Sends steering text for the turn named by expectedTurnId, nested under request in the same
     * way as submitInput.
     */
    fun steer(
        origin: HostOrigin,
        token: String,
        conversationId: String,
        expectedTurnId: String,
        text: String,
    ) {
        call(
            origin,
            token,
            "conversation_steer",
            mapOf("request" to mapOf("conversationId" to conversationId, "expectedTurnId" to expectedTurnId, "text" to text)),
        )
    }

    /** Fetches conversation detail limited to the last turn. */
    fun conversationDetailLight(
        origin: HostOrigin,
        token: String,
        conversationId: String,
    ): JsonValue =
        call(
            origin,
            token,
            "conversation_detail",
            mapOf("conversationId" to conversationId, "tailTurns" to 1.0),
        )

    /**
     * continuationPrompt defaults to null and is still placed in the nested request map, next to
     * the autoResume boolean.
     */
    fun rateLimitUpdateAutoResume(
        origin: HostOrigin,
        token: String,
        conversationId: String,
        autoResume: Boolean,
        continuationPrompt: String? = null,
    ) {
        call(
            origin,
            token,
            "conversation_rate_limit_update_auto_resume",
            mapOf(
                "request" to mapOf(
                    "conversationId" to conversationId,
                    "autoResume" to autoResume,
                    "continuationPrompt" to continuationPrompt,
                ),
            ),
        )
    }

    /**
     * Only the conversation id is sent, nested under request.
     */
    fun rateLimitCancelWait(
        origin: HostOrigin,
        token: String,
        conversationId: String,
    ) {
        call(
            origin,
            token,
            "conversation_rate_limit_cancel_wait",
            mapOf("request" to mapOf("conversationId" to conversationId)),
        )
    }

    /**
     * expectedRevision is converted to Double, the numeric form used for every numeric argument in
     * this class.
     */
    fun cancelConversationInput(
        origin: HostOrigin,
        token: String,
        conversationId: String,
        inputId: String,
        expectedRevision: Long,
    ) {
        call(
            origin,
            token,
            "conversation_input_cancel",
            mapOf("request" to mapOf("conversationId" to conversationId, "inputId" to inputId, "expectedRevision" to expectedRevision.toDouble())),
        )
    }

    /**
     * Cancels the running turn of the conversation. The argument shape matches
     * rateLimitCancelWait.
     */
    fun cancelTurn(
        origin: HostOrigin,
        token: String,
        conversationId: String,
    ) {
        call(
            origin,
            token,
            "conversation_cancel_turn",
            mapOf("request" to mapOf("conversationId" to conversationId)),
        )
    }

    /**
     * persist only matters for a selected option, because a cancelled response never carries it.
     */
    fun respondPermission(
        origin: HostOrigin,
        token: String,
        conversationId: String,
        permissionId: String,
        optionId: String?,
        persist: Boolean = false,
    ) {
        // A null or blank optionId sends kind cancelled. Otherwise kind selected carries option_id
        // in snake_case, and persist appears only when true, so false is never sent explicitly.
        val response =
            if (optionId.isNullOrBlank()) {
                mapOf("kind" to "cancelled")
            } else {
                buildMap<String, Any?> {
                    put("kind", "selected")
                    put("option_id", optionId)
                    if (persist) put("persist", true)
                }
            }
        call(
            origin,
            token,
            "conversation_respond_permission",
            mapOf(
                "request" to mapOf("conversationId" to conversationId, "permissionId" to permissionId, "response" to response),
            ),
        )
    }

    /**
     * This text overload always answers with accept, because it passes non-null content to the
     * JsonValue overload.
     */
    fun respondQuestion(
        origin: HostOrigin,
        token: String,
        conversationId: String,
        questionId: String,
        content: String,
    ) {
        // Wraps the text as an object with a single text field, so hello is sent as content
        // {"text":"hello"}.
        respondQuestion(
            origin,
            token,
            conversationId,
            questionId,
            content = JsonValue.Object(mapOf("text" to JsonValue.Text(content))),
        )
    }

    /**
     * Only Kotlin null sends a decline action. Any JsonValue, including JsonValue.Null, is sent as
     * accept with that content.
     */
    fun respondQuestion(
        origin: HostOrigin,
        token: String,
        conversationId: String,
        questionId: String,
        content: JsonValue?,
    ) {
        val response =
            if (content == null) {
                mapOf("action" to "decline")
            } else {
                mapOf("action" to "accept", "content" to content)
            }
        call(
            origin,
            token,
            "conversation_respond_question",
            mapOf(
                "request" to mapOf(
                    "conversationId" to conversationId,
                    "questionId" to questionId,
                    "response" to response,
                ),
            ),
        )
    }

    /** Fetches the offline events recorded after the given host sequence. */
    fun offlineEvents(
        origin: HostOrigin,
        token: String,
        conversationId: String,
        after: Long,
    ): List<RemoteEvent> {
        // Uses the REST route instead of call, with the sequence as a query parameter. A failed
        // request propagates.
        val response = request(origin, token, "GET", "/api/v1/conversations/$conversationId/offline?after_sequence=$after", null)
        // The cast requires the body to be a JSON object; any other top-level value throws
        // ClassCastException.
        val root = JsonValue.parse(response) as JsonValue.Object
        return root.arrOrNull("events").orEmpty().mapNotNull { item ->
            val event = item.asObject() ?: return@mapNotNull null
            // The kind is accepted under three spellings, and events without one are dropped.
            val kind = event.textAny("kind", "event_kind", "eventKind")
            if (kind.isBlank()) return@mapNotNull null
            // Events without a numeric sequence are dropped through the elvis return. The payload
            // falls back to normalized_json and then to JsonValue.Null.
            RemoteEvent(
                sequence = event.longOrNull("sequence") ?: return@mapNotNull null,
                kind = kind,
                payload = event.value["payload"] ?: event.value["normalized_json"] ?: JsonValue.Null,
            )
        }
    }

    /**
     * Loads timeline rows through the host's cursor-paged API, reading at most
     * 20 pages and stopping early when a page fails or the cursor stops advancing.
     */
    fun timelineRows(
        origin: HostOrigin,
        token: String,
        conversationId: String,
    ): List<JsonValue> {
        // Rows build up across pages. With 200 per page and at most 20 pages, no more than 4000
        // rows are collected.
        val rows = mutableListOf<JsonValue>()
        // A null cursor means the first page, which is requested without a cursor key.
        var cursor: String? = null
        repeat(20) {
            val args = linkedMapOf<String, Any?>("conversationId" to conversationId, "limit" to 200.0).apply {
                // The cursor is added only after the first page has returned a usable one.
                if (!cursor.isNullOrBlank()) put("cursor", cursor)
            }
            // A failed page or one that is not an object ends the loop with the rows gathered so
            // far. The return leaves timelineRows itself, because repeat is inline.
            val page = runCatching {
                call(origin, token, "conversation_timeline_page", args).asObject()
            }.getOrNull() ?: return rows
            // A page without a rows array adds nothing but can still advance the cursor.
            rows += page.arrOrNull("rows").orEmpty()
            val previous = cursor
            // next_cursor is preferred over nextCursor, and a blank value counts as absent, which
            // ends paging.
            cursor = page.textOrNull("next_cursor")?.takeIf(String::isNotBlank)
                ?: page.textOrNull("nextCursor")?.takeIf(String::isNotBlank)
            // Stops once there is no next cursor or the cursor repeats. This keeps a host that
            // keeps returning the same cursor from serving one page twenty times.
            if (cursor == null || cursor == previous) return rows
        }
        return rows
    }

    /** Asks the host to ensure session controls for the conversation; returns null on failure. */
    fun ensureSessionControls(
        origin: HostOrigin,
        token: String,
        conversationId: String,
    ): JsonValue? =
        runCatching {
            // The raw data is returned without parsing, and any failure, authentication included,
            // becomes null.
            call(
                origin,
                token,
                "conversation_ensure_session_controls",
                mapOf("conversationId" to conversationId),
            )
        }.getOrNull()

    /**
     * Reads the notification outcome summary. A failed request yields null, as
     * does a payload without an outcome.
     */
    fun notificationSummary(origin: HostOrigin, token: String, conversationId: String): String? {
        // Only the request is inside runCatching. A failure there returns null before any parsing.
        val body =
            runCatching {
                request(origin, token, "GET", "/api/v1/conversations/$conversationId/notification-summary", null)
            }.getOrNull() ?: return null
        // The safe cast makes a body that is not an object give null, unlike the plain cast in
        // offlineEvents.
        val row = JsonValue.parse(body) as? JsonValue.Object ?: return null
        val outcome = row.textOrNull("outcome") ?: return null
        // Joins outcome and time with a middle dot: outcome sent with occurred_at T gives "sent ·
        // T". A missing time leaves the separator followed by nothing.
        return "$outcome · ${row.textOrNull("occurred_at") ?: ""}"
    }

    /**
     * Sends the same request and picks rows the same way as workspaceDiff. It builds
     * WorkspaceFileDiff models with line counts and uses modified rather than M as the status
     * default.
     */
    fun listWorkspaceDiffs(
        origin: HostOrigin,
        token: String,
        workspaceId: String,
        conversationId: String = "",
    ): List<WorkspaceFileDiff> {
        val response =
            runCatching {
                call(
                    origin,
                    token,
                    "conversation_workspace_diff",
                    buildMap<String, Any?> {
                        if (workspaceId.isNotBlank()) put("workspaceId", workspaceId)
                        if (conversationId.isNotBlank()) put("conversationId", conversationId)
                    },
                )
            }.getOrNull()
        val rows =
            response?.asArray()?.value
                ?: response?.asObject()?.arrOrNull("files", "diffs", "items")
                ?: emptyList()
        return rows.mapNotNull { item ->
            val obj = item.asObject() ?: return@mapNotNull null
            val path = obj.textAny("path", "filePath", "file_path", "name")
            if (path.isBlank()) return@mapNotNull null
            val diff = obj.textAny("diff", "patch", "content")
            // lines() splits on LF, CRLF and CR alike, so the fallback counts do not depend on the
            // patch's line endings.
            val lines = diff.lines()
            // Without host-provided counts, count unified-diff markers and skip the file headers.
            val addedLines = (obj.longOrNull("addedLines") ?: obj.longOrNull("added_lines"))?.toInt()
                ?: lines.count { it.startsWith("+") && !it.startsWith("+++") }
            // For a patch with headers --- a/x and +++ b/x and body lines +foo, +bar and -baz, the
            // fallback counts 2 added and 1 removed. Counts sent by the host are used unchanged.
            val removedLines = (obj.longOrNull("removedLines") ?: obj.longOrNull("removed_lines"))?.toInt()
                ?: lines.count { it.startsWith("-") && !it.startsWith("---") }
            // Any status text from the host is kept, and only a blank one becomes modified.
            WorkspaceFileDiff(
                path,
                obj.textAny("status", "kind").ifBlank { "modified" },
                diff,
                addedLines,
                removedLines,
            )
        }
    }

    /**
     * Lists the collaboration threads of a workspace, followed by a direct-message
     * entry for each member that has no thread yet.
     */
    fun listCollaborationThreads(
        origin: HostOrigin,
        token: String,
        workspaceId: String,
    ): List<CollaborationThreadSummary> {
        // The output keeps insertion order: sidebar threads first, then direct-message entries
        // built from members.
        val output = mutableListOf<CollaborationThreadSummary>()
        // groupIds holds every id already emitted across both passes. It skips duplicate sidebar
        // rows and members whose direct thread is already listed.
        val groupIds = linkedSetOf<String>()
        // A blank workspaceId skips both requests, so the result is an empty list.
        if (workspaceId.isNotBlank()) {
            // A failed sidebar request is swallowed, and the member pass still runs.
            runCatching { collaboration(origin, token, "thread.listSidebar", mapOf("workspaceId" to workspaceId)) }
                .getOrNull()
                ?.let { response ->
                    val rows = response.asArray()?.value ?: response.asObject()?.arrOrNull("items", "threads") ?: emptyList()
                    rows.forEach { item ->
                        val obj = item.asObject() ?: return@forEach
                        // The thread id may come from thread or space fields in either spelling,
                        // or from a plain id.
                        val id = obj.textAny("threadId", "thread_id", "spaceId", "space_id", "id")
                        // add returns false for an id already seen, so only the first row with a
                        // given id is kept.
                        if (id.isBlank() || !groupIds.add(id)) return@forEach
                        // Without an explicit kind, the id decides: direct:m1 is treated as dm and
                        // anything else as group.
                        val kind = obj.textAny("kind").ifBlank { if (id.startsWith("direct:")) "dm" else "group" }
                        // A missing memberId is derived by stripping the direct: prefix, so
                        // direct:m1 gives m1. Unread counts default to 0, and blank names and
                        // previews get fixed labels, with the subtitle depending on kind.
                        output += CollaborationThreadSummary(
                            id = id,
                            kind = kind,
                            name = obj.textAny("name", "title", "displayName").ifBlank { "协作会话" },
                            subtitle = obj.textAny("lastMessagePreview", "last_message_preview", "preview", "description", "summary")
                                .ifBlank { if (kind == "dm") "私聊助手" else "协作群组" },
                            agentId = obj.textAny("agentId", "agent_id"),
                            memberId = obj.textAny("memberId", "member_id").ifBlank { id.removePrefix("direct:") },
                            unreadCount = (obj.longOrNull("unreadCount") ?: obj.longOrNull("unread_count") ?: 0L).toInt(),
                            updatedAt = obj.textAny("updatedAt", "updated_at", "lastMessageAt"),
                        )
                    }
                }
            // Each member becomes a direct-message entry with id direct:<memberId>, the same form
            // the sidebar uses, so a member whose thread was listed above is not repeated.
            runCatching { collaboration(origin, token, "member.list", mapOf("workspaceId" to workspaceId)) }
                .getOrNull()
                ?.let { response ->
                    val rows = response.asArray()?.value ?: response.asObject()?.arrOrNull("members", "items") ?: emptyList()
                    rows.forEach { item ->
                        val obj = item.asObject() ?: return@forEach
                        val memberId = obj.textAny("id", "memberId", "member_id")
                        if (memberId.isBlank()) return@forEach
                        val id = "direct:$memberId"
                        if (!groupIds.add(id)) return@forEach
                        // These entries set no unread count or update time; they stand for members
                        // without a thread.
                        output += CollaborationThreadSummary(
                            id = id,
                            kind = "dm",
                            name = obj.textAny("name", "displayName").ifBlank { "助手" },
                            subtitle = obj.textAny("description", "summary", "roleName").ifBlank { "一对一私聊助手" },
                            agentId = obj.textAny("agentId", "agent_id"),
                            memberId = memberId,
                        )
                    }
                }
        }
        return output
    }

    fun listCollaborationMessages(
        origin: HostOrigin,
        token: String,
        threadId: String,
    ): List<CollaborationMessageItem> {
        // Asks for the latest 120 messages and sends the thread id as spaceId. Any failure gives
        // an empty list.
        val response =
            runCatching {
                collaboration(origin, token, "space.listMessages", mapOf("spaceId" to threadId, "latest" to true, "limit" to 120.0))
            }.getOrNull() ?: return emptyList()
        val rows = response.asArray()?.value ?: response.asObject()?.arrOrNull("messages", "items") ?: emptyList()
        return rows.mapNotNull { item ->
            val obj = item.asObject() ?: return@mapNotNull null
            val text = obj.textAny("content", "text", "body")
            // Messages without text are dropped.
            if (text.isBlank()) return@mapNotNull null
            // senderKind defaults to user, and the fallback sender label depends on whether the
            // kind is user.
            val senderKind = obj.textAny("senderKind", "sender_kind", "role").ifBlank { "user" }
            val sender = obj.textAny("senderName", "sender_name", "authorName", "memberName").ifBlank { if (senderKind == "user") "我" else "助手" }
            val receiptLabels =
                obj.arrOrNull("receipts", "deliveries").orEmpty().mapNotNull { receipt ->
                    receipt.asObject()?.let { value ->
                        val name = value.textAny("memberName", "member_name", "name", "memberId")
                        val status = value.textAny("status")
                        // Receipt labels: name m1 with status read gives m1:read, a blank name
                        // gives just read, and a blank status drops the receipt.
                        if (status.isBlank()) null else if (name.isBlank()) status else "$name:$status"
                    }
                }
            // A missing message id is replaced by a random UUID, so such a message gets a
            // different id on every load. seq falls back to sequence and then to 0.
            CollaborationMessageItem(
                id = obj.textAny("id", "messageId", "message_id").ifBlank { UUID.randomUUID().toString() },
                seq = obj.longOrNull("seq") ?: obj.longOrNull("sequence") ?: 0L,
                senderName = sender,
                senderKind = senderKind,
                agentId = obj.textAny("agentId", "agent_id"),
                content = text,
                createdAt = obj.textAny("createdAt", "created_at"),
                receipts = receiptLabels,
            )
        }
    }

    /**
     * The operationId inside input is a new UUID, separate from the operation_id that
     * collaboration generates for the outer call.
     */
    fun submitCollaborationMessage(origin: HostOrigin, token: String, threadId: String, content: String) {
        collaboration(origin, token, "space.submit", mapOf("spaceId" to threadId, "content" to content, "operationId" to UUID.randomUUID().toString()))
    }

    /** Creates a collaboration group through the `space.create` operation. */
    fun createCollaborationGroup(
        origin: HostOrigin,
        token: String,
        workspaceId: String,
        name: String,
    ) {
        // Like the other collaboration writes, this adds its own random operationId to input, and
        // errors propagate.
        collaboration(
            origin,
            token,
            "space.create",
            mapOf("workspaceId" to workspaceId, "name" to name, "operationId" to UUID.randomUUID().toString()),
        )
    }

    /** Creates an agent-backed collaboration member (Bot) on the host. */
    fun createCollaborationBot(
        origin: HostOrigin,
        token: String,
        workspaceId: String,
        name: String,
        agentId: String,
        description: String,
    ) {
        // Creates a member backed by agentId. Errors propagate, and nothing is returned.
        collaboration(
            origin,
            token,
            "member.create",
            mapOf(
                "workspaceId" to workspaceId,
                "name" to name,
                "agentId" to agentId,
                "description" to description,
                "operationId" to UUID.randomUUID().toString(),
            ),
        )
    }

    /** Reads the host's skills catalog; a failed request yields an empty list. */
    fun listSkillsCatalog(
        origin: HostOrigin,
        token: String,
    ): List<ExtensionCatalogItem> {
        // Any failure becomes null, and the chain below then gives an empty list.
        val response =
            runCatching {
                call(origin, token, "scan_local_skills", emptyMap())
            }.getOrNull()
        val rows =
            response?.asArray()?.value
                ?: response?.asObject()?.arrOrNull("skills", "items")
                ?: emptyList()
        // Every skill gets the same fixed ready status label. The id falls back through path and
        // name to the title.
        return rows
            .mapNotNull { item ->
                val obj = item.asObject() ?: return@mapNotNull null
                // Rows with no name, title or id are dropped.
                val title = obj.textAny("name", "title", "id")
                if (title.isBlank()) {
                    null
                } else {
                    ExtensionCatalogItem(
                        id = obj.textAny("id", "path", "name").ifBlank { title },
                        name = title,
                        summary = obj.textAny("description", "summary", "path"),
                        kind = obj.textAny("scope", "source", "kind").ifBlank { "Skill" },
                        status = "已就绪",
                    )
                }
            }
    }

    /** Reads MCP server entries from the host without editing them. */
    fun listMcpCatalog(
        origin: HostOrigin,
        token: String,
    ): List<ExtensionCatalogItem> {
        val response =
            runCatching {
                call(origin, token, "mcp_scan_local", emptyMap())
            }.getOrNull()
        val rows =
            response?.asArray()?.value
                ?: response?.asObject()?.arrOrNull("servers", "items")
                ?: emptyList()
        return rows
            .mapNotNull { item ->
                val obj = item.asObject() ?: return@mapNotNull null
                val title = obj.textAny("name", "title", "id")
                if (title.isBlank()) {
                    null
                } else {
                    // Only an explicit enabled false marks a server disabled, so a missing flag
                    // counts as enabled.
                    val disabled = obj.boolOrNull("enabled") == false
                    // The summary prefers the launch command, then the URL, so both local and
                    // remote servers show where they run.
                    ExtensionCatalogItem(
                        id = obj.textAny("id", "name").ifBlank { title },
                        name = title,
                        summary = obj.textAny("command", "url", "description", "summary"),
                        kind = obj.textAny("transport", "kind").ifBlank { "MCP" },
                        status = if (disabled) "已禁用" else "已启用",
                    )
                }
            }
    }

    /** Reads plugin control catalog records from the host without changing them. */
    fun listPluginCatalog(
        origin: HostOrigin,
        token: String,
    ): List<ExtensionCatalogItem> {
        val response =
            runCatching {
                call(origin, token, "plugin_control_catalog", emptyMap())
            }.getOrNull()
        val rows =
            response?.asArray()?.value
                ?: response?.asObject()?.arrOrNull("plugins", "items", "installed")
                ?: emptyList()
        return rows
            .mapNotNull { item ->
                val obj = item.asObject() ?: return@mapNotNull null
                val title = obj.textAny("name", "displayName", "title", "id")
                if (title.isBlank()) {
                    null
                } else {
                    // A plugin counts as active only when enabled or active is explicitly true.
                    // Otherwise it gets the installed label.
                    val active = obj.boolOrNull("enabled") == true || obj.boolOrNull("active") == true
                    ExtensionCatalogItem(
                        id = obj.textAny("id", "pluginId", "name").ifBlank { title },
                        name = title,
                        summary = obj.textAny("summary", "description", "version"),
                        kind = obj.textAny("publisher", "category").ifBlank { "Plugin" },
                        status = if (active) "已启用" else "已安装",
                    )
                }
            }
    }

    /**
     * Reads the workspace's collaboration teams and roles and derives subagent
     * roles from them; falls back to a built-in role list when none are found.
     */
    fun listSubagentRoles(
        origin: HostOrigin,
        token: String,
        workspaceId: String,
    ): List<SubagentRoleItem> {
        // Maps team id to team name and is used to fill in team names that role rows leave out.
        // Insertion order is kept, and a repeated id keeps the last name.
        val teamNames = linkedMapOf<String, String>()
        if (workspaceId.isNotBlank()) {
            // A failed team.list is swallowed, and roles then fall back to their own team name or
            // the default label.
            runCatching { collaboration(origin, token, "team.list", mapOf("workspaceId" to workspaceId)) }.getOrNull()?.let { response ->
                val rows = response.asArray()?.value ?: response.asObject()?.arrOrNull("teams", "items") ?: emptyList()
                rows.mapNotNull { item ->
                    val obj = item.asObject() ?: return@mapNotNull null
                    val id = obj.textAny("id", "teamId")
                    val name = obj.textAny("name", "title")
                    // Teams need both an id and a name to enter the map.
                    if (id.isBlank() || name.isBlank()) null else id to name
                }.forEach { substitution -> teamNames[substitution.first] = substitution.second }
            }
        }
        // A blank workspaceId skips role.list, so the built-in roles are returned.
        val configured =
            if (workspaceId.isBlank()) {
                emptyList()
            } else {
                runCatching { collaboration(origin, token, "role.list", mapOf("workspaceId" to workspaceId)) }
                    .getOrNull()
                    ?.let { response ->
                        val rows = response.asArray()?.value ?: response.asObject()?.arrOrNull("roles", "items") ?: emptyList()
                        rows.mapNotNull { item ->
                            val obj = item.asObject() ?: return@mapNotNull null
                            // The role id falls back to its name field and then to the resolved
                            // name.
                            val id = obj.textAny("id", "roleId", "name")
                            val name = obj.textAny("name", "title")
                            if (name.isBlank()) return@mapNotNull null
                            val teamId = obj.textAny("teamId", "team_id")
                            // Team name comes from the role itself, then from the teams map by
                            // teamId, then from a fixed default label. agentId defaults to
                            // claude_code.
                            SubagentRoleItem(
                                id = id.ifBlank { name },
                                name = name,
                                teamId = teamId,
                                teamName =
                                    obj.textAny("teamName", "team_name")
                                        .ifBlank { teamNames[teamId] ?: "默认团队" },
                                summary = obj.textAny("description", "summary", "prompt"),
                                agentId = obj.textAny("agentId", "agent_id").ifBlank { "claude_code" },
                                isBuiltin = false,
                            )
                        }
                    }.orEmpty()
            }
        // Only a non-empty configured list replaces the built-ins. A failed role.list and an empty
        // one both lead to the fallback.
        if (configured.isNotEmpty()) return configured

        // The built-in roles are all marked isBuiltin true and spread across two teams and two
        // agent ids.
        return listOf(
            SubagentRoleItem("architect", "系统架构师", "core", "核心研发组", "负责模块边界设计、ADR 评审与重构拆解", "claude_code", true),
            SubagentRoleItem("fullstack", "全栈工程师", "core", "核心研发组", "负责 Rust 后端、Tauri IPC 与前端功能端到端实现", "codex", true),
            SubagentRoleItem("reviewer", "代码审查员", "qa", "质量保障组", "执行规范与规格双轴审查，拦截回归与架构违规", "claude_code", true),
            SubagentRoleItem("debugger", "故障诊断专家", "qa", "质量保障组", "定位复杂缺陷、并发竞态与性能退化根因", "codex", true),
        )
    }

    /**
     * Wraps one collaboration operation as the collaboration_call command, with capability,
     * operation and input. operationId becomes the outer operation_id.
     */
    fun collaboration(
        origin: HostOrigin,
        token: String,
        operation: String,
        input: Map<String, Any?>,
        operationId: String = UUID.randomUUID().toString(),
    ): JsonValue = call(origin, token, "collaboration_call", mapOf("capability" to "collaboration", "operation" to operation, "input" to input), operationId)

    /**
     * Invokes one host command through the remote call route, wrapping the
     * arguments together with an operation id, and returns the `data` field.
     */
    fun call(
        origin: HostOrigin,
        token: String,
        command: String,
        args: Map<String, Any?>,
        operationId: String = UUID.randomUUID().toString(),
    ): JsonValue {
        // The arguments are nested under args, next to operation_id, and encodeObject serialises
        // the nested maps.
        val body = encodeObject(
            mapOf(
                "operation_id" to operationId,
                "args" to args,
            ),
        )
        // The command name becomes the last path segment.
        val response = request(origin, token, "POST", "/api/v1/call/$command", body)
        // A missing data field becomes JsonValue.Null, never Kotlin null. The cast requires the
        // whole response to be a JSON object.
        return (JsonValue.parse(response) as JsonValue.Object).value["data"] ?: JsonValue.Null
    }

    private fun request(
        origin: HostOrigin,
        token: String,
        method: String,
        path: String,
        body: String?,
    ): String {
        // Every request carries the bearer token and the protocol version, whatever its method.
        val headers = mutableMapOf(
            "authorization" to "Bearer $token",
            "x-dimo-protocol-version" to protocolVersion,
        )
        // Content-type is only set when there is a body, so the GET and DELETE requests here go
        // out without it.
        if (body != null) headers["content-type"] = "application/json"
        val response = transport.execute(method, origin.resolve(path), headers, body)
        // A 401 is checked before the generic status test, so callers can tell an authentication
        // failure apart from other host errors.
        if (response.status == 401) throw AuthRequiredException()
        if (response.status !in 200..299) {
            // Prefer the host's error message when the body carries one.
            val message = runCatching {
                (JsonValue.parse(response.body) as JsonValue.Object).textOrNull("message")
            }.getOrNull()
            // When the error body is not a JSON object or has no message, a generic text with the
            // status code is used.
            throw HostApiException(response.status, message ?: "Host returned ${response.status}")
        }
        return response.body
    }

    /**
     * Data that is not an array gives an empty list. Entries that fail parseSummaryOrNull are
     * dropped rather than failing the whole list.
     */
    private fun parseSummaries(data: JsonValue): List<ConversationSummary> =
        data.asArray()?.value?.mapNotNull(::parseSummaryOrNull) ?: emptyList()

    /**
     * Used for the single-object creation response, where a missing summary is an error rather
     * than an empty result.
     */
    private fun parseSummary(data: JsonValue): ConversationSummary =
        parseSummaryOrNull(data) ?: throw IllegalStateException("conversation payload missing")

    /**
     * Returns null for data that is not an object or has no id.
     */
    private fun parseSummaryOrNull(data: JsonValue): ConversationSummary? {
        val obj = data.asObject() ?: return null
        // Entries without a host-provided id are skipped; no id is synthesized.
        val id = obj.textOrNull("id") ?: return null
        // A blank title gets a fixed label. A conversation counts as pinned when pinned is true or
        // a pinnedAt timestamp is present, so a pinned_at value alone, with pinned absent, still
        // marks it pinned.
        return ConversationSummary(
            id = id,
            workspaceId = obj.textAny("workspaceId", "workspace_id"),
            title = obj.textAny("title", "name").ifBlank { "会话" },
            agentId = obj.textAny("agentId", "agent_id"),
            status = obj.textAny("status"),
            updatedAt = obj.textAny("updatedAt", "updated_at"),
            pinned = obj.boolOrNull("pinned") == true ||
                obj.textAny("pinnedAt", "pinned_at").isNotBlank(),
        )
    }

    /**
     * Holds the protocol version sent when the constructor gets no protocolVersion argument.
     */
    private companion object {
        const val DEFAULT_VERSION = "1.0"
    }
}
