/*
 * Integration tests of the terminal-label service, run against the database of a full Spring
 * context. Each test runs in a transaction that is rolled back afterwards, so the rows data()
 * inserts and any links a test creates disappear again. data() also signs in a user for the
 * current thread, and signOut() removes that session after each test. The helpers relate,
 * relationsOf and query wrap the service calls, and query turns rows into sorted "terminal:label"
 * strings so the assertions do not depend on row order.
 */
package com.ai.bss.terminal.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.ai.abc.exception.BaseException;
import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.infrastructure.util.IotSecSessionUser;
import com.ai.bss.infrastructure.util.IotSessionManager;
import com.ai.bss.terminal.dto.CreateTerminalLabelRelaDto;
import com.ai.bss.terminal.dto.TerminalLabelRelaDto;
import com.ai.bss.terminal.dto.TerminalLabelRespDto;
import com.ai.bss.terminal.model.TerminalLabelRelation;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.transaction.annotation.Transactional;

@RunWith(SpringRunner.class)
@SpringBootTest
@Transactional
public class TerminalLabelRelaServiceTest {
    @Autowired
    TerminalLabelRelaService service;
    @Autowired
    JdbcTemplate jdbc;

    @Before
    public void data() {
        jdbc.update("insert into cb_spec values (901, 'Meter spec', '1')");
        // Both terminals use spec 901; the privilege test ties value 92 to privOrg, so 9002 is the
        // terminal seen through organisation 92.
        jdbc.update("insert into res_terminal values ('9001', 'Meter one', 901, 91, null), ('9002', 'Valve two', 901, 92, null)");
        // Each label has a name and a colour, which the query test reads back as "Blue #00f".
        jdbc.update("insert into res_label values (901, 'Red', '#f00'), (902, 'Blue', '#00f')");
        // Both of this user's privilege lists are null, and the query tests see every terminal
        // under it; with no session at all, the query is expected to be refused.
        IotSessionManager.getInstance().signIn(new IotSecSessionUser());
    }

    @After
    public void signOut() {
        IotSessionManager.getInstance().signOut();
    }

    /**
     * Looks up links through the example lookup, with only terminalId set on the example.
     */
    private List<TerminalLabelRelation> relationsOf(String terminalId) {
        TerminalLabelRelation example = new TerminalLabelRelation();
        example.setTerminalId(terminalId);
        return service.getTerminalLabelRelationList(example);
    }

    private void relate(String terminalIds, String labelIds) {
        CreateTerminalLabelRelaDto dto = new CreateTerminalLabelRelaDto();
        dto.setTerminalIds(terminalIds);
        dto.setLabelIds(labelIds);
        service.createTerminalLabelRelation(dto);
    }

    /**
     * Maps each row to "resourceId:labelName", so terminal 9002 with label Red gives "9002:Red",
     * and sorts the results.
     */
    private List<String> query(TerminalLabelRelaDto dto, PageInfo page) {
        return service.queryTerminalLabelRelation(dto, page).stream()
                .map(r -> r.getResourceId() + ":" + r.getLabelName()).sorted().collect(Collectors.toList());
    }

    @Test
    public void createRelatesEveryTerminalToEveryLabel() {
        // Two terminals times two labels gives four links, two for each terminal.
        relate("9001,9002", "901,902");
        List<TerminalLabelRelation> relations = relationsOf("9001");
        assertEquals(2, relations.size());
        assertNotNull(relations.get(0).getCreateDate());
        assertEquals(2, relationsOf("9002").size());
    }

    /**
     * Passes only if the call throws BaseException; a normal return reaches fail(), whose
     * AssertionError is not caught here, and any other exception also escapes and fails the test.
     */
    private static void assertRefused(Runnable call) {
        try {
            call.run();
            fail();
        } catch (BaseException expected) {
        }
    }

    @Test
    public void createRefusesEmptyInput() {
        // A null DTO and an empty id string on either side must each be refused.
        assertRefused(() -> service.createTerminalLabelRelation(null));
        assertRefused(() -> relate("", "901"));
        assertRefused(() -> relate("9001", ""));
    }

    /**
     * Writes links straight into the table with explicit creation dates, so date order is fixed:
     * for 9001, label 902's date is later than 901's.
     */
    private void relateOnDifferentDays() {
        jdbc.update("insert into res_terminal_Label_rel (TERMINAL_ID, LABEL_ID, CREATE_DATE) values "
                + "('9001', 901, '2026-01-01'), ('9001', 902, '2026-03-01'), ('9002', 901, '2026-02-01')");
    }

    @Test
    public void listIsNewestFirst() {
        relateOnDifferentDays();
        List<TerminalLabelRelation> relations = relationsOf("9001");
        // Newest first, so 902 comes before 901.
        assertEquals(Arrays.asList(902L, 901L), relations.stream().map(TerminalLabelRelation::getLabelId).collect(Collectors.toList()));
    }

    @Test
    public void deleteOneBatchAndByTerminal() {
        relate("9001,9002", "901,902");
        List<TerminalLabelRelation> relations = relationsOf("9001");
        // Deleting one of 9001's two links by its id leaves one.
        service.deleteTerminalLabelRelation(relations.get(0).getTerminalLabelId());
        assertEquals(1, relationsOf("9001").size());
        // The batch delete removes the remaining link.
        service.deleteTerminalLabelRelationBatch(relationsOf("9001"));
        assertEquals(0, relationsOf("9001").size());
        service.deleteTerminalLabelRelationByTerminalId("9002");
        assertEquals(0, relationsOf("9002").size());
    }

    @Test
    public void queryJoinsNamesAndFilters() {
        relate("9001,9002", "901,902");
        TerminalLabelRelaDto dto = new TerminalLabelRelaDto();
        // Name filters match parts of names: "Meter" keeps only terminal 9001 and "Bl" keeps only
        // label Blue, so one of the four links remains.
        dto.setTerminalName("Meter");
        dto.setLabelName("Bl");
        List<TerminalLabelRespDto> result = service.queryTerminalLabelRelation(dto, null);
        assertEquals(1, result.size());
        TerminalLabelRespDto row = result.get(0);
        // The row carries the terminal id and name, the spec id and name, and the label id, name
        // and colour.
        assertEquals("9001 Meter one 901 Meter spec 902 Blue #00f", row.getResourceId() + " " + row.getResourceName() + " "
                + row.getSpecId() + " " + row.getSpecName() + " " + row.getLabelId() + " " + row.getLabelName() + " " + row.getStyleColor());
        dto = new TerminalLabelRelaDto();
        // Id filters pick the single link of terminal 9002 with label 901.
        dto.setTerminalId("9002");
        dto.setLabelId(901L);
        assertEquals(Collections.singletonList("9002:Red"), query(dto, null));
    }

    @Test
    public void queryRefusesUnsafeText() {
        TerminalLabelRelaDto dto = new TerminalLabelRelaDto();
        // A name containing a quote must be refused with BaseException before any query runs.
        dto.setTerminalName("x' or '1'='1");
        assertRefused(() -> service.queryTerminalLabelRelation(dto, null));
    }

    @Test
    public void queryKeepsToTheSignedInUsersDevicesOrOrganisations() {
        // Both terminals get label Red, so the privilege lists alone decide which rows show.
        relate("9001,9002", "901");
        IotSecSessionUser user = new IotSecSessionUser();
        user.setPrivObject(Collections.singletonList("9001"));
        IotSessionManager.getInstance().signIn(user);
        // privObject [9001] alone shows only terminal 9001.
        assertEquals(Collections.singletonList("9001:Red"), query(new TerminalLabelRelaDto(), null));
        user.setPrivOrg(Collections.singletonList("92"));
        // Adding privOrg [92] also admits 9002, so the two lists widen the result together.
        assertEquals(Arrays.asList("9001:Red", "9002:Red"), query(new TerminalLabelRelaDto(), null));
        user.setPrivObject(null);
        // With privObject null, only organisation 92 applies, which leaves 9002.
        assertEquals(Collections.singletonList("9002:Red"), query(new TerminalLabelRelaDto(), null));
        IotSessionManager.getInstance().signOut();
        // After sign-out there is no session, and the query must throw BaseException.
        assertRefused(() -> service.queryTerminalLabelRelation(new TerminalLabelRelaDto(), null));
    }

    @Test
    public void queryPagesAndCountsTheTotal() {
        // Of the three links, two belong to 9001 ("Meter one"), so the "Meter" filter matches two
        // rows, Blue being newer than Red.
        relateOnDifferentDays();
        TerminalLabelRelaDto dto = new TerminalLabelRelaDto();
        dto.setTerminalName("Meter");
        PageInfo page = new PageInfo();
        page.setPageSize(1);
        // The default page number 0 with size 1 gives the newest row, Blue.
        assertEquals(Collections.singletonList("9001:Blue"), query(dto, page));
        page.setPageNumber(1);
        assertEquals(Collections.singletonList("9001:Red"), query(dto, page));
        // The total counts every matching row, 2, not just the one on the page.
        assertEquals(Long.valueOf(2), page.getTotalNumber());
    }
}
