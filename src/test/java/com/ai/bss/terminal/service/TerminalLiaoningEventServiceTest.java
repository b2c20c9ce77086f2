/*
 * Integration tests of the terminal event search, with es.data-dir pointed at
 * src/test/resources/es and data() inserting two terminals of one user in a transaction that is
 * rolled back. The tests check the joined resource, spec and user names, newest-first order,
 * paging from 1, filtering on detail text, an empty result for an unmatched name, refusal of an
 * empty or slash-separated time, and 400 calls run on eight threads at once.
 */
package com.ai.bss.terminal.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.bss.terminal.event.model.TerminalEventDto;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.transaction.annotation.Transactional;

@RunWith(SpringRunner.class)
@SpringBootTest(properties = "es.data-dir=src/test/resources/es")
@Transactional
public class TerminalLiaoningEventServiceTest {
    @Autowired
    TerminalLiaoningEventService service;
    @Autowired
    JdbcTemplate jdbc;

    @Before
    public void data() {
        jdbc.update("insert into cb_spec values (901, 'Meter spec', '1'), (902, 'Template spec', '1')");
        jdbc.update("insert into res_resource_spec values (901, '0'), (902, '1')");
        // Both terminals belong to user 9100 and organisation 91, but use different specs.
        jdbc.update("insert into res_terminal values ('9001', 'Meter one', 901, 91, 9100), ('9002', 'Meter two', 902, 91, 9100)");
        jdbc.update("insert into sec_aiot.sec_user values (9100, 'Alice')");
    }

    /**
     * Builds a January window with the given name filter, "Ali" as part of the user name Alice,
     * and "voltage" as the event spec name.
     */
    private TerminalEventDto january(String resourceName) {
        TerminalEventDto dto = new TerminalEventDto();
        dto.setStartTime("2026-01-01 00:00:00");
        dto.setEndTime("2026-01-31 23:59:59");
        dto.setResourceName(resourceName);
        dto.setUserName("Ali");
        dto.setEventSpecName("voltage");
        return dto;
    }

    /**
     * Joins each event as "detail/resource/spec/user;" in the order returned, so the assertions
     * also check order.
     */
    private static String describe(List<JSONObject> events) {
        StringBuilder text = new StringBuilder();
        for (JSONObject event : events) {
            text.append(event.getString("detailInfo")).append('/').append(event.getString("resourceName")).append('/')
                    .append(event.getString("resourceSpecName")).append('/').append(event.getString("userName")).append(';');
        }
        return text.toString();
    }

    @Test
    public void findsTheTerminalsEventsNewestFirstAndPaged() {
        // Only Meter one's events are expected, even though "Meter" also matches Meter two; phase
        // B is listed before phase A as the newer event.
        assertEquals("phase B/Meter one/Meter spec/Alice;phase A/Meter one/Meter spec/Alice;",
                describe(service.findTerminalEventData(january("Meter"), 1, 10)));
        // Page 2 with size 1 yields the second event, so page numbers count from 1.
        assertEquals("phase A/Meter one/Meter spec/Alice;", describe(service.findTerminalEventData(january("Meter"), 2, 1)));
        TerminalEventDto dto = january("Meter");
        // The detail filter keeps only the phase A event.
        dto.setDetailInfo("phase A");
        assertEquals("phase A/Meter one/Meter spec/Alice;", describe(service.findTerminalEventData(dto, 1, 10)));
    }

    @Test
    public void noMatchingTerminalGivesNoEvents() {
        // An unmatched name gives an empty list rather than an exception.
        assertTrue(service.findTerminalEventData(january("Nothing"), 1, 10).isEmpty());
    }

    @Test
    public void refusesAnEmptyOrMalformedTime() {
        for (String time : new String[] {"", "2026/01/01"}) {
            TerminalEventDto dto = january("Meter");
            dto.setEndTime(time);
            try {
                service.findTerminalEventData(dto, 1, 10);
                // fail() throws an AssertionError, an Error rather than a RuntimeException, so it
                // escapes the catch below.
                fail(time);
            } catch (RuntimeException expected) {
            }
        }
    }

    @Test
    public void readsTimesOfConcurrentCallsApart() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(8);
        List<Future<List>> calls = new ArrayList<>();
        // Runs 400 identical searches on eight threads; each result is expected to be the same as
        // a single call's.
        for (int i = 0; i < 400; i++) {
            calls.add(pool.submit(() -> service.findTerminalEventData(january("Meter"), 1, 10)));
        }
        for (Future<List> call : calls) {
            // get() rethrows any exception a call raised, wrapped in ExecutionException, which
            // fails the test; the results are not compared.
            call.get();
        }
        pool.shutdown();
    }
}
