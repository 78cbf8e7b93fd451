/*
 * Exercises the index-model job of IPLMDicoUtils: population estimates, a job handed to an
 * executor supplied by the caller, the job's status as retrieveJobStatus reads it, and the
 * rejection of a second job. Each test resets the store and connects as creator. The job records
 * are read back from two database pages through MQL: JOBS_PAGE and SearchIndexCrawlQueue.json. The
 * executor argument decides when the job body runs, so a test can hold it to observe the pending
 * state.
 */
package com.lanvebex.iPLMDictionaryUnification.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.matrixone.search.index.ConfigModeler;

import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.spi.JsonProvider;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.Mql;

/** IPLMDicoUtils index jobs: updateIndexModel, retrieveJobStatus and indexDatabasePopulationEstimator on the sample store. */
class IPLMDicoUtilsIndexJobTest {
	/**
	 * Shared by every test: it parses page contents and is passed to retrieveJobStatus.
	 */
	private static final JsonProvider JP = JsonProvider.provider();
	/**
	 * Holds one property per pending key, whose value is a JSON object with populationCount and
	 * user; empty once the job has ended.
	 */
	private static final String JOBS_PAGE = "iplmDictionaryReindexJobs.properties";
	private Context context;

	@BeforeEach
	void connect() throws Exception {
		Mql.reset();
		context = new Context("");
		context.setUser("creator");
		context.connect();
	}

	/**
	 * Reads the page content through MQL, trimmed so that parsers see no trailing whitespace; a
	 * failing command fails the test with MQL's error.
	 */
	private String page(String name) throws Exception {
		MQLCommand mql = new MQLCommand();
		assertTrue(mql.executeCommand(context, "print page $1 select content dump", name), mql.getError());
		return mql.getResult().trim();
	}

	/** What the search-index stand-in was asked to crawl: {key: objects}. */
	private Map<String, Long> crawlQueue() throws Exception {
		// Each top-level key maps to its JSON number as a long; a page with no keys gives an empty
		// map.
		Map<String, Long> queue = new TreeMap<>();
		JP.createReader(new StringReader(page("SearchIndexCrawlQueue.json"))).readObject()
				.forEach((key, count) -> queue.put(key, ((JsonNumber) count).longValue()));
		return queue;
	}

	/** The job, run by the host's executor, commits the index model and queues the objects of the changed types. */
	@Test
	void updateIndexModelQueuesTheChangedTypesToCrawl() throws Exception {
		// The returned function takes keys of the form Kind.Name, such as Type.DemoPart.
		Function<String, Long> estimator = IPLMDicoUtils.indexDatabasePopulationEstimator(context, null);
		Map<String, Long> populations = new TreeMap<>();
		for (String key : List.of("Type.DemoPart", "Relationship.DemoInstance", "TypeInterface.DemoAutoExt",
				"RelationshipInterface.DemoAutoExt", "Type.DemoDocument"))
			populations.put(key, estimator.apply(key));
		// Type.DemoPart counts 4 objects, derived ones included, and Relationship.DemoInstance
		// counts 3 connections; DemoDocument has none.
		assertEquals(Map.of("Type.DemoPart", 4L, "Relationship.DemoInstance", 3L, "TypeInterface.DemoAutoExt", 1L,
				"RelationshipInterface.DemoAutoExt", 1L, "Type.DemoDocument", 0L), populations);

		ExecutorService executor = Executors.newSingleThreadExecutor();
		JsonObject started = IPLMDicoUtils.updateIndexModel(context, null, "DemoDeploy changed", populations, executor);
		executor.shutdown();
		// shutdown followed by awaitTermination blocks until the submitted job is done, so the
		// Ended checks below do not race the job thread.
		assertTrue(executor.awaitTermination(30, TimeUnit.SECONDS));
		// The object was returned at submission time, so it still reads OnGoing even though the
		// job has finished by now.
		assertEquals("OnGoing", started.getString("status"));
		// User holds a display name, while the context user stays creator.
		assertEquals("Creator Admin", started.getString("User"));
		assertEquals("creator", context.getUser());

		// The long argument is how long a job may stay OnGoing before it reads as Failed; -1 in
		// the other test makes any OnGoing job fail.
		JsonObject ended = IPLMDicoUtils.retrieveJobStatus(JP, context, "UpdateIndexModel", 1800000L);
		assertEquals("Ended", ended.getString("status"));
		assertEquals("DemoDeploy changed", ended.getString("Reason"));
		assertEquals(started.getString("startedAt"), ended.getString("startedAt"));
		assertEquals(ended.getString("EndedAt"), ended.getString("LastSucceeded"));
		assertEquals("Ended", ConfigModeler.getIndexModelStatus(context).getString("status"));
		// the type without objects is not queued, and the page keeps no entry once crawled
		populations.remove("Type.DemoDocument");
		assertEquals(populations, crawlQueue());
		Properties jobs = new Properties();
		jobs.load(new StringReader(page(JOBS_PAGE)));
		// The supplier prints any entries left behind if the assertion fails.
		assertTrue(jobs.isEmpty(), jobs::toString);
	}

	/** While a job waits to run, another is rejected; its types are still crawled by the waiting one. */
	@Test
	void aJobAlreadyRunningIsRejected() throws Exception {
		// waiting::add serves as the executor, so the job is held here and stays pending until it
		// is run by hand.
		List<Runnable> waiting = new ArrayList<>();
		JsonObject first = IPLMDicoUtils.updateIndexModel(context, null, "first", Map.of("Type.DemoPart", 3L), waiting::add);
		assertEquals("OnGoing", first.getString("status"));
		Properties jobs = new Properties();
		jobs.load(new StringReader(page(JOBS_PAGE)));
		JsonObject pending = JP.createReader(new StringReader(jobs.getProperty("Type.DemoPart"))).readObject();
		assertEquals(3, pending.getInt("populationCount"));
		assertEquals("creator", pending.getString("user"));

		// Rejected while the first job is pending; the Reason is the first job's reason, and no
		// second Runnable is handed over.
		JsonObject second = IPLMDicoUtils.updateIndexModel(context, null, "second", Map.of("Relationship.DemoInstance", 2L), waiting::add);
		assertEquals("Rejected", second.getString("status"));
		assertEquals("first", second.getString("Reason"));
		assertEquals(1, waiting.size());
		assertEquals("OnGoing", IPLMDicoUtils.retrieveJobStatus(JP, context, "UpdateIndexModel", 1800000L).getString("status"));
		// a job on going for longer than the time it is given reads as failed
		assertEquals("Failed", IPLMDicoUtils.retrieveJobStatus(JP, context, "UpdateIndexModel", -1L).getString("status"));

		// After the held job runs, the queue holds both keys with 4 and 3, not the 3 and 2 that
		// were passed in, so the rejected job's type is crawled too.
		waiting.get(0).run();
		assertEquals("Ended", IPLMDicoUtils.retrieveJobStatus(JP, context, "UpdateIndexModel", 1800000L).getString("status"));
		assertEquals(Map.of("Type.DemoPart", 4L, "Relationship.DemoInstance", 3L), crawlQueue());
	}
}
