Base tables read and written by SchemaMigrations.kt and the repositories; loaded by SchemaMigrations.execSqlResource.
===SECTION:sqlite_all===
CREATE TABLE IF NOT EXISTS executive_instance (
    id TEXT NOT NULL PRIMARY KEY,
    manifest_version INTEGER NOT NULL,
    status TEXT NOT NULL,
    created_at TEXT NOT NULL,
    updated_at TEXT NOT NULL,
    paused_at TEXT,
    stopped_at TEXT
)
===STMT===
CREATE TABLE IF NOT EXISTS executive_objective (
    id TEXT NOT NULL PRIMARY KEY,
    executive_id TEXT NOT NULL,
    title TEXT NOT NULL,
    description TEXT NOT NULL,
    status TEXT NOT NULL,
    parent_objective_id TEXT,
    child_objective_ids TEXT NOT NULL DEFAULT '',
    acceptance_criteria TEXT NOT NULL DEFAULT '',
    created_at TEXT NOT NULL,
    updated_at TEXT NOT NULL,
    completed_at TEXT,
    tenant_id TEXT
)
===STMT===
CREATE TABLE IF NOT EXISTS work_item (
    id TEXT NOT NULL PRIMARY KEY,
    executive_id TEXT NOT NULL,
    objective_id TEXT NOT NULL,
    title TEXT NOT NULL,
    description TEXT NOT NULL,
    status TEXT NOT NULL,
    priority INTEGER NOT NULL,
    kind TEXT NOT NULL,
    acceptance_criteria TEXT NOT NULL DEFAULT '',
    model_budget TEXT NOT NULL,
    time_budget_ms INTEGER NOT NULL,
    retry_count INTEGER NOT NULL DEFAULT 0,
    max_retries INTEGER NOT NULL DEFAULT 0,
    created_at TEXT NOT NULL,
    started_at TEXT,
    completed_at TEXT,
    blocked_reason TEXT,
    worker_run_ids TEXT NOT NULL DEFAULT '',
    resolved_model_id TEXT NOT NULL DEFAULT '',
    tool_permissions_allowed TEXT NOT NULL DEFAULT '',
    tool_permissions_denied TEXT NOT NULL DEFAULT '',
    high_risk INTEGER NOT NULL DEFAULT 0,
    tenant_id TEXT,
    executive_output_tenant_id TEXT,
    executive_output_worker_run_id TEXT,
    executive_output_body TEXT,
    executive_output_sha256 TEXT,
    executive_output_envelope_sha256 TEXT,
    executive_output_version TEXT,
    executive_output_generated_at TEXT,
    executive_output_generated_epoch_seconds INTEGER,
    executive_output_generated_nanoseconds INTEGER,
    executive_output_executive_version INTEGER,
    executive_output_reporting_period_start TEXT,
    executive_output_reporting_period_end TEXT,
    executive_output_observe_cycle_id TEXT,
    executive_output_evidence_refs TEXT NOT NULL DEFAULT '[]',
    executive_output_confidence TEXT
)
===STMT===
CREATE INDEX IF NOT EXISTS idx_work_item_executive_output_latest ON work_item(executive_output_tenant_id, executive_output_generated_epoch_seconds, executive_output_generated_nanoseconds)
===STMT===
CREATE TABLE IF NOT EXISTS executive_evidence (
    id TEXT NOT NULL PRIMARY KEY,
    executive_id TEXT NOT NULL,
    objective_id TEXT,
    work_item_id TEXT,
    kind TEXT NOT NULL,
    summary TEXT NOT NULL,
    content_hash TEXT NOT NULL,
    content_ref TEXT NOT NULL,
    published_at TEXT NOT NULL,
    executive_version INTEGER NOT NULL,
    runtime_environment TEXT,
    commit_sha TEXT
)
===STMT===
CREATE TABLE IF NOT EXISTS executive_audit_event (
    id TEXT NOT NULL PRIMARY KEY,
    executive_id TEXT NOT NULL,
    event_type TEXT NOT NULL,
    payload_json TEXT NOT NULL,
    content_hash TEXT NOT NULL,
    occurred_at TEXT NOT NULL
)
===STMT===
CREATE TABLE IF NOT EXISTS oauth_attempt (
    attempt_id TEXT NOT NULL PRIMARY KEY,
    tenant_id TEXT NOT NULL,
    module_id TEXT NOT NULL,
    connection_id TEXT,
    state_hash TEXT NOT NULL,
    pkce_verifier_secret_ref TEXT NOT NULL,
    redirect_uri TEXT NOT NULL,
    expires_at TEXT NOT NULL,
    consumed_at TEXT,
    created_at TEXT NOT NULL
)
===STMT===
CREATE TABLE IF NOT EXISTS message (
    author_kind TEXT,
    author_id TEXT,
    author_avatar_color TEXT,
    model_response_provenance TEXT,
    executive_provenance TEXT
)
===STMT===
CREATE TABLE IF NOT EXISTS agent_definition (
    id TEXT NOT NULL PRIMARY KEY,
    avatar_color TEXT,
    revision INTEGER NOT NULL DEFAULT 1
)
===STMT===
CREATE TABLE IF NOT EXISTS company_fact (
    tenant_id TEXT NOT NULL,
    fact_json TEXT NOT NULL,
    observed_at TEXT
)
===STMT===
CREATE TABLE IF NOT EXISTS company_decision (
    tenant_id TEXT NOT NULL,
    decision_json TEXT NOT NULL
)
===STMT===
CREATE TABLE IF NOT EXISTS finance_import_row (
    tenant_id TEXT NOT NULL,
    source_ref TEXT NOT NULL,
    row_json TEXT NOT NULL,
    imported_at TEXT
)
===STMT===
CREATE TABLE IF NOT EXISTS hosted_assessment_portal_session_anchor (
    principal_key_hash TEXT NOT NULL,
    browser_session_hash TEXT NOT NULL,
    organisation_context TEXT NOT NULL,
    account_id TEXT NOT NULL,
    session_family_id TEXT NOT NULL,
    device_id TEXT NOT NULL,
    anchor_expires_at INTEGER NOT NULL,
    status TEXT NOT NULL,
    created_at INTEGER NOT NULL,
    updated_at INTEGER NOT NULL,
    PRIMARY KEY (principal_key_hash, browser_session_hash, organisation_context)
)
===STMT===
CREATE TABLE IF NOT EXISTS idempotency (
    [key] TEXT NOT NULL PRIMARY KEY,
    result TEXT NOT NULL,
    created_at TEXT NOT NULL
)
===SECTION:tsql_all===
IF OBJECT_ID(N'dbo.executive_objective', N'U') IS NULL CREATE TABLE dbo.executive_objective (
    id NVARCHAR(200) NOT NULL PRIMARY KEY,
    executive_id NVARCHAR(200) NOT NULL,
    title NVARCHAR(MAX) NOT NULL,
    description NVARCHAR(MAX) NOT NULL,
    status NVARCHAR(64) NOT NULL,
    parent_objective_id NVARCHAR(200),
    child_objective_ids NVARCHAR(MAX) NOT NULL DEFAULT '',
    acceptance_criteria NVARCHAR(MAX) NOT NULL DEFAULT '',
    created_at NVARCHAR(64) NOT NULL,
    updated_at NVARCHAR(64) NOT NULL,
    completed_at NVARCHAR(64),
    tenant_id NVARCHAR(200)
)
===STMT===
IF OBJECT_ID(N'dbo.work_item', N'U') IS NULL CREATE TABLE dbo.work_item (
    id NVARCHAR(200) NOT NULL PRIMARY KEY,
    executive_id NVARCHAR(200) NOT NULL,
    objective_id NVARCHAR(200) NOT NULL,
    title NVARCHAR(MAX) NOT NULL,
    description NVARCHAR(MAX) NOT NULL,
    status NVARCHAR(64) NOT NULL,
    priority INT NOT NULL,
    kind NVARCHAR(64) NOT NULL,
    acceptance_criteria NVARCHAR(MAX) NOT NULL DEFAULT '',
    model_budget NVARCHAR(64) NOT NULL,
    time_budget_ms BIGINT NOT NULL,
    retry_count INT NOT NULL DEFAULT 0,
    max_retries INT NOT NULL DEFAULT 0,
    created_at NVARCHAR(64) NOT NULL,
    started_at NVARCHAR(64),
    completed_at NVARCHAR(64),
    blocked_reason NVARCHAR(MAX),
    worker_run_ids NVARCHAR(MAX) NOT NULL DEFAULT '',
    resolved_model_id NVARCHAR(450) NOT NULL DEFAULT '',
    tool_permissions_allowed NVARCHAR(450) NOT NULL DEFAULT '',
    tool_permissions_denied NVARCHAR(450) NOT NULL DEFAULT '',
    high_risk BIGINT NOT NULL DEFAULT 0,
    tenant_id NVARCHAR(450),
    executive_output_tenant_id NVARCHAR(450),
    executive_output_worker_run_id NVARCHAR(450),
    executive_output_body NVARCHAR(MAX),
    executive_output_sha256 NVARCHAR(64),
    executive_output_envelope_sha256 NVARCHAR(64),
    executive_output_version NVARCHAR(100),
    executive_output_generated_at NVARCHAR(64),
    executive_output_generated_epoch_seconds BIGINT,
    executive_output_generated_nanoseconds BIGINT,
    executive_output_executive_version BIGINT,
    executive_output_reporting_period_start NVARCHAR(64),
    executive_output_reporting_period_end NVARCHAR(64),
    executive_output_observe_cycle_id NVARCHAR(450),
    executive_output_evidence_refs NVARCHAR(MAX) NOT NULL DEFAULT '[]',
    executive_output_confidence NVARCHAR(32)
)
===STMT===
IF NOT EXISTS (SELECT 1 FROM sys.indexes WHERE name = 'idx_work_item_executive_output_latest' AND object_id = OBJECT_ID('dbo.work_item')) CREATE INDEX idx_work_item_executive_output_latest ON dbo.work_item (executive_output_tenant_id, executive_output_generated_epoch_seconds, executive_output_generated_nanoseconds)
===STMT===
IF OBJECT_ID(N'dbo.executive_evidence', N'U') IS NULL CREATE TABLE dbo.executive_evidence (
    id NVARCHAR(200) NOT NULL PRIMARY KEY,
    executive_id NVARCHAR(200) NOT NULL,
    objective_id NVARCHAR(200),
    work_item_id NVARCHAR(200),
    kind NVARCHAR(64) NOT NULL,
    summary NVARCHAR(MAX) NOT NULL,
    content_hash NVARCHAR(128) NOT NULL,
    content_ref NVARCHAR(MAX) NOT NULL,
    published_at NVARCHAR(64) NOT NULL,
    executive_version INT NOT NULL,
    runtime_environment NVARCHAR(200),
    commit_sha NVARCHAR(200)
)
===STMT===
IF OBJECT_ID(N'dbo.executive_audit_event', N'U') IS NULL CREATE TABLE dbo.executive_audit_event (
    id NVARCHAR(200) NOT NULL PRIMARY KEY,
    executive_id NVARCHAR(200) NOT NULL,
    event_type NVARCHAR(200) NOT NULL,
    payload_json NVARCHAR(MAX) NOT NULL,
    content_hash NVARCHAR(64) NOT NULL,
    occurred_at NVARCHAR(64) NOT NULL
)
===STMT===
IF OBJECT_ID(N'dbo.oauth_attempt', N'U') IS NULL CREATE TABLE dbo.oauth_attempt (
    attempt_id NVARCHAR(200) NOT NULL PRIMARY KEY,
    tenant_id NVARCHAR(200) NOT NULL,
    module_id NVARCHAR(200) NOT NULL,
    connection_id NVARCHAR(200),
    state_hash NVARCHAR(200) NOT NULL,
    pkce_verifier_secret_ref NVARCHAR(450) NOT NULL,
    redirect_uri NVARCHAR(MAX) NOT NULL,
    expires_at NVARCHAR(64) NOT NULL,
    consumed_at NVARCHAR(64),
    created_at NVARCHAR(64) NOT NULL
)
===STMT===
IF OBJECT_ID(N'dbo.message', N'U') IS NULL CREATE TABLE dbo.message (
    author_kind NVARCHAR(64),
    author_id NVARCHAR(200),
    author_avatar_color NVARCHAR(64),
    model_response_provenance NVARCHAR(MAX),
    executive_provenance NVARCHAR(MAX)
)
===STMT===
IF OBJECT_ID(N'dbo.agent_definition', N'U') IS NULL CREATE TABLE dbo.agent_definition (
    id NVARCHAR(200) NOT NULL PRIMARY KEY,
    avatar_color NVARCHAR(64),
    revision BIGINT NOT NULL DEFAULT 1
)
===STMT===
IF OBJECT_ID(N'dbo.company_fact', N'U') IS NULL CREATE TABLE dbo.company_fact (
    tenant_id NVARCHAR(200) NOT NULL,
    fact_json NVARCHAR(MAX) NOT NULL,
    observed_at NVARCHAR(64)
)
===STMT===
IF OBJECT_ID(N'dbo.company_decision', N'U') IS NULL CREATE TABLE dbo.company_decision (
    tenant_id NVARCHAR(200) NOT NULL,
    decision_json NVARCHAR(MAX) NOT NULL
)
===STMT===
IF OBJECT_ID(N'dbo.finance_import_row', N'U') IS NULL CREATE TABLE dbo.finance_import_row (
    tenant_id NVARCHAR(200) NOT NULL,
    source_ref NVARCHAR(450) NOT NULL,
    row_json NVARCHAR(MAX) NOT NULL,
    imported_at NVARCHAR(64)
)
===STMT===
IF OBJECT_ID(N'dbo.hosted_assessment_portal_session_anchor', N'U') IS NULL CREATE TABLE dbo.hosted_assessment_portal_session_anchor (
    principal_key_hash NVARCHAR(128) NOT NULL,
    browser_session_hash NVARCHAR(128) NOT NULL,
    organisation_context NVARCHAR(128) NOT NULL,
    account_id NVARCHAR(200) NOT NULL,
    session_family_id NVARCHAR(200) NOT NULL,
    device_id NVARCHAR(200) NOT NULL,
    anchor_expires_at BIGINT NOT NULL,
    status NVARCHAR(64) NOT NULL,
    created_at BIGINT NOT NULL,
    updated_at BIGINT NOT NULL,
    PRIMARY KEY (principal_key_hash, browser_session_hash, organisation_context)
)
===STMT===
IF OBJECT_ID(N'dbo.idempotency', N'U') IS NULL CREATE TABLE dbo.idempotency (
    [key] NVARCHAR(450) NOT NULL PRIMARY KEY,
    result NVARCHAR(MAX) NOT NULL,
    created_at NVARCHAR(64) NOT NULL
)
===STMT===
IF OBJECT_ID(N'dbo.tenant_principal', N'U') IS NULL CREATE TABLE dbo.tenant_principal (
    user_id NVARCHAR(200) NOT NULL,
    entra_tenant_id NVARCHAR(200) NOT NULL,
    display_name NVARCHAR(MAX) NOT NULL,
    created_at NVARCHAR(64) NOT NULL,
    updated_at NVARCHAR(64) NOT NULL,
    PRIMARY KEY (user_id, entra_tenant_id)
)
===STMT===
IF OBJECT_ID(N'dbo.tenant', N'U') IS NULL CREATE TABLE dbo.tenant (
    external_id NVARCHAR(200) NOT NULL PRIMARY KEY,
    display_name NVARCHAR(MAX) NOT NULL,
    entra_tenant_id NVARCHAR(200) NOT NULL,
    provisioned_at NVARCHAR(64) NOT NULL,
    status NVARCHAR(64) NOT NULL
)
===STMT===
IF OBJECT_ID(N'dbo.tenant_membership', N'U') IS NULL CREATE TABLE dbo.tenant_membership (
    user_id NVARCHAR(200) NOT NULL,
    tenant_external_id NVARCHAR(200) NOT NULL,
    roles NVARCHAR(MAX) NOT NULL,
    status NVARCHAR(64) NOT NULL,
    autonomy_ceiling NVARCHAR(64) NOT NULL,
    created_at NVARCHAR(64) NOT NULL,
    updated_at NVARCHAR(64) NOT NULL,
    expires_at NVARCHAR(64),
    evidence_audit_ref NVARCHAR(MAX),
    PRIMARY KEY (user_id, tenant_external_id)
)
===STMT===
IF NOT EXISTS (SELECT 1 FROM sys.indexes WHERE name = 'idx_membership_user' AND object_id = OBJECT_ID('dbo.tenant_membership')) CREATE INDEX idx_membership_user ON dbo.tenant_membership (user_id)
===STMT===
IF NOT EXISTS (SELECT 1 FROM sys.indexes WHERE name = 'idx_membership_tenant' AND object_id = OBJECT_ID('dbo.tenant_membership')) CREATE INDEX idx_membership_tenant ON dbo.tenant_membership (tenant_external_id)
===STMT===
IF OBJECT_ID(N'dbo.founder_hq_company_settings', N'U') IS NULL CREATE TABLE dbo.founder_hq_company_settings (
    tenant_external_id NVARCHAR(200) NOT NULL PRIMARY KEY,
    legal_name NVARCHAR(MAX),
    display_name NVARCHAR(MAX) NOT NULL,
    version BIGINT NOT NULL,
    updated_at NVARCHAR(64) NOT NULL
)
