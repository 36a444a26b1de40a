/*
 * Tests how the SQL check jobs read their results. Fetched rows fail a check and are posted, and a
 * /mock2 count overrides the real count until /cleanmock. The failover type is cut from its
 * column, and a missing logical replication table is reported as switched off.
 */
package com.huawei.hpc.monitor.agent.scheduled.job.impl;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.huawei.hpc.monitor.agent.AgentTestBase;

import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.test.web.servlet.MockMvc;

class AbstractZSqlJobTest extends AgentTestBase {
    @Autowired
    private SqlCheckLongSQLJobImpl longSqlJob;

    @Autowired
    private SqlCheckDvHaSyncInfoJobImpl syncInfoJob;

    @Autowired
    private SqlCheckFailOverJobImpl failOverJob;

    /**
     * Two beans of one class exist under different names, so the qualifier picks which
     * configuration each field gets.
     */
    @Autowired
    @Qualifier("sqlCheckLogicRep")
    private SqlCheckLogicRepProgressJobImpl logicRepJob;

    @Autowired
    @Qualifier("sqlCheckLogicRep2")
    private SqlCheckLogicRepProgressJobImpl logicRep2Job;

    @Autowired
    private MockMvc mockMvc;

    @Test
    void fetchedRowsFailTheCheckAndArePosted() {
        // Here the query returns one row, so the check fails with 0.0, and the selectData post
        // holds the fetched line and the queried view name.
        longSqlJob.run();

        assertThat(gauge("gauss_db_check_long_sql", "sceneName", "LongSQL")).isEqualTo(0.0);
        assertThat(sent("/api/v1/collect", "\"monitorType\":\"selectData\"", "1 rows fetched.", "dv_long_sql"))
                .hasSize(1);
    }

    @Test
    void mockedCountIsReadAsTheCountUntilCleaned() throws Exception {
        // The parameter takes the form scene:count; DvHaSyncInfo:3 makes the next run see a count
        // of 3, which fails the check and is posted as selectCount.
        mockMvc.perform(get("/mock2").param("count", "DvHaSyncInfo:3"));
        syncInfoJob.run();
        assertThat(gauge("gauss_db_check_sync_info_flush_lag", "sceneName", "DvHaSyncInfo")).isEqualTo(0.0);
        assertThat(sent("/api/v1/collect", "\"monitorType\":\"selectCount\"", "\"3\"")).hasSize(1);

        // Cleared, so the empty check below covers only the run after /cleanmock.
        REQUESTS.clear();
        mockMvc.perform(get("/cleanmock"));
        syncInfoJob.run();
        // Without the injected count the check passes with 1.0, and this passing run posts
        // nothing.
        assertThat(gauge("gauss_db_check_sync_info_flush_lag", "sceneName", "DvHaSyncInfo")).isEqualTo(1.0);
        assertThat(REQUESTS).isEmpty();
    }

    @Test
    void failOverTypeIsCutFromItsColumn() {
        // parseResult is fed directly, without running the command; a SWITCHOVER row passes the
        // check.
        failOverJob.parseResult(table("SWITCHOVER    "));
        assertThat(gauge("gauss_db_check_fail_over", "sceneName", "FailOver")).isEqualTo(1.0);

        // TYPE is 14 characters wide: "SWITCHOVER" plus 4 spaces, or "FORCE FAILOVER" exactly, so
        // only a type cut from the column keeps the inner space; this type fails the check and is
        // posted.
        failOverJob.parseResult(table("FORCE FAILOVER"));
        assertThat(gauge("gauss_db_check_fail_over", "sceneName", "FailOver")).isEqualTo(0.0);
        assertThat(sent("/api/v1/collect", "FORCE FAILOVER")).hasSize(1);
    }

    private static List<String> table(String type) {
        // Shaped like the command output the job parses: a code:status---taskKey line, the
        // connection banner, the SQL prompt, a header row, a dash row, one data row and the
        // fetched-row count.
        return List.of("0:OK---sqlCheckFailOver", "connected.", "", "SQL>",
                "TIME                TYPE           LOCAL_HOST PEER_HOST",
                "------------------- -------------- ---------- ---------",
                "2026-12-17 10:00:00 " + type + " node1      node2", "", "1 rows fetched.");
    }

    @Test
    void missingLogicRepTableIsReportedAsSwitchedOff() {
        // A first line starting with 500: marks a failed command; GS-00843 for the missing table
        // counts as switched off, so the gauge passes with 1.0, SwitchOff is posted with -1, and
        // no Exception post is made.
        logicRepJob.parseResult(List.of("500:Exception", "GS-00843, The table or view LREP.LOGICREP_PROGRESS does not exist."));

        assertThat(gauge("gauss_db_check_logicrep_progress_delay", "sceneName", "LogicRepProgress")).isEqualTo(1.0);
        assertThat(sent("/api/v1/collect", "SwitchOff", "\"-1\"")).hasSize(1);
        assertThat(sent("/api/v1/collect", "Exception")).isEmpty();
    }

    @Test
    void halfHourCheckWithoutParamKeepsItsHalfHourInterval() {
        // An empty param map still leaves the half-hour job at its own interval: the posted SQL
        // uses 1800 seconds, which is 30 minutes.
        logicRep2Job.setExternalParam(new HashMap<>());
        logicRep2Job.parseResult(List.of("500:Exception", "GS-00843, The table or view LREP.LOGICREP_PROGRESS does not exist."));

        assertThat(sent("/api/v1/collect", "SYSTIMESTAMP - COMMITTED_TX_TIME > numtodsinterval( 1800, 'second' )"))
                .hasSize(1);
    }
}
