/*
 * Reads distributed-transaction records from the "sys" database route (business-to-xid links,
 * transactions, logs, branches and scene definitions) and turns them into background-task views
 * for bills. Public entry points list the tasks for a bill type, summarise failed transactions per
 * bill since a given time, build per-bill task details, page retry candidates by transaction id,
 * trigger a manual retry through DtxTxDispatchService, and check whether any unignored failure
 * exists. Business ids are stored as "billType#billId", so lookups either match exactly, use a
 * LIKE "billType#%" pattern, or split on the first '#'. A static scene cache keyed by scene id
 * holds name and code for 24 hours; the retry pager reads codes from it and the exception-log path
 * reads names from it. Most steps log their elapsed milliseconds.
 */
package kd.bd.gbs.core.backgroundtask.business;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bd.gbs.core.backgroundtask.entity.BgTaskDetailInfo;
import kd.bd.gbs.core.backgroundtask.entity.BgTaskExceptionInfo;
import kd.bd.gbs.core.backgroundtask.entity.BillTaskInfo;
import kd.bd.gbs.core.backgroundtask.entity.BillTxInfo;
import kd.bd.gbs.core.backgroundtask.entity.TaskDetail;
import kd.bd.gbs.core.backgroundtask.entity.TaskEntity;
import kd.bd.gbs.core.backgroundtask.enums.StatusEnum;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.constant.ActionType;
import kd.bos.kdtx.common.constant.AppInfo;
import kd.bos.kdtx.common.entity.TxLogInfo;
import kd.bos.kdtx.common.response.CompensateResponse;
import kd.bos.kdtx.common.service.DtxTxDispatchService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.util.StringUtils;

/**
 * All members are static; the only mutable shared state is SCENES_CACHE, which concurrent callers
 * read and refill.
 */
public class KdtxServiceHelper {

	/**
	 * Every query in this class runs against this route.
	 */
	private static final String SYS_ROUTE = "sys";
	/**
	 * 批量XID大小
	 */
	private static final int XID_BATCH_SIZE = 50;
	/**
	 * 统一的时间格式化器
	 */
	private static final DateTimeFormatter RETRY_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	/**
	 * 格式化 Date 为字符串，为空时返回null
	 */
	private static String formatDate(java.util.Date date) {
		// A null date yields null, and callers treat that as "skip this log". The pattern is
		// fixed-width, zero-padded and year-first, so for times in the same zone a later instant
		// gives a larger string; callers rely on this to compare end times with String.compareTo.
		if (date == null) {
			return null;
		}
		// Converts through the JVM's default zone before formatting.
		LocalDateTime localDateTime = LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
		return localDateTime.format(RETRY_TIME_FORMATTER);
	}
	/**
	 * Shared logger; nearly every query logs its SQL time and row counts at info level.
	 */
	private static final Log log = LogFactory.getLog(KdtxServiceHelper.class);

	/**
	 * 缓存过期时间（分钟）
	 */
	private static final int CACHE_EXPIRE_MINUTES = 24 * 60;

	/**
	 * 每个XID最多查询的日志条数
	 */
	private static final int MAX_LOGS_PER_XID = 50;
	/**
	 * 每个单据最多查询的日志条数
	 */
	private static final int MAX_LOGS_PER_BILL = 1000;

	/**
	 * 场景缓存，key为场景ID，value为缓存条目（名称、编码、过期时间）
	 */
	private static final ConcurrentHashMap<Long, SceneCacheEntry> SCENES_CACHE = new ConcurrentHashMap<>();

	/**
	 * 缓存条目，包含名称、编码和过期时间
	 */
	private static class SceneCacheEntry {
		/**
		 * Name and code come straight from the scene row and may be null; readers drop null values
		 * rather than mapping them.
		 */
		final String name;
		final String code;
		/**
		 * Absolute epoch milliseconds, fixed when the entry is built.
		 */
		final long expireTime;
		/**
		 * The third argument is a duration, not a deadline: it is added to the current time, so
		 * 86,400,000 gives an entry that lives one day from now.
		 */
		SceneCacheEntry(String name, String code, long expireTimeMillis) {
			this.name = name;
			this.code = code;
			this.expireTime = System.currentTimeMillis() + expireTimeMillis;
		}
		/**
		 * Strictly greater, so an entry is still valid at exactly its expire time.
		 */
		boolean isExpired() {
			return System.currentTimeMillis() > expireTime;
		}
	}

	/**
	 * 查询单据类型对应的任务信息列表
	 * @param billType ：单据类型
	 * @return ：查到的所有任务列表
	 */
	public static List<TaskEntity> getTaskEntityList(String billType) {
		long startTime = System.currentTimeMillis();
		List<TaskEntity> taskEntityList = new ArrayList<>();
		// Matches every business id that starts with the bill type followed by '#', the same
		// layout getTaskInfoByBillNumber builds as "billType#billId".
		String param = billType + "#%";

		// A transaction's fscenes_tx_id is looked up in both the branch-scene and the tx-scene
		// table; the outer DISTINCT collapses the same scene reached through many transactions or
		// through both tables, leaving one row per code/name/remark.
		String sql = "select distinct fcode as number, fname as name, fremark as remark from ("
				// 分支场景任务
				+ "select bs.fcode, bs.fname, bs.fremark "
				+ "from t_cbs_dtx_business b "
				+ "join t_cbs_dtx_transaction tx on b.fxid = tx.fxid "
				+ "join t_cbs_dtx_branch_scenes bs on bs.fid = tx.fscenes_tx_id "
				+ "where b.fbusiness_id like ? "
				+ "union all "
				// 事务场景任务
				+ "select ts.fcode, ts.fname, ts.fremark "
				+ "from t_cbs_dtx_business b "
				+ "join t_cbs_dtx_transaction tx on b.fxid = tx.fxid "
				+ "join t_cbs_dtx_tx_scenes ts on ts.fid = tx.fscenes_tx_id "
				+ "where b.fbusiness_id like ?"
				+ ") combined";

		long sqlStart = System.currentTimeMillis();
		// The pattern is bound twice, once for each side of the UNION ALL; the callback fills the
		// outer list, which is what the method returns.
		DB.query(DBRoute.of(SYS_ROUTE), sql, new Object[] {param, param}, rs -> {
			while (rs.next()) {
				TaskEntity taskEntity = new TaskEntity();
				taskEntity.setTaskName(rs.getString("name"));
				taskEntity.setTaskNumber(rs.getString("number"));
				taskEntity.setTaskDesc(rs.getString("remark"));
				taskEntityList.add(taskEntity);
			}
			return taskEntityList;
		});
		log.info("getTaskEntityList SQL cost {}ms, totalCost {}ms, billType={}, rows={}",
				System.currentTimeMillis() - sqlStart, System.currentTimeMillis() - startTime,
				billType, taskEntityList.size());

		return taskEntityList;
	}

	/**
	 * 批量获取场景编码（基于缓存）
	 * @param scenesIds 场景ID集合
	 * @return 场景ID到场景编码的映射
	 */
	private static Map<Long, String> batchGetSceneCodes(Set<Long> scenesIds) {
		// Keeps only entries with a non-null code, so a missing key means the scene is unknown in
		// both tables or has no code.
		Map<Long, String> result = new HashMap<>(8);
		Map<Long, SceneCacheEntry> entries = resolveSceneEntries(scenesIds);
		for (Map.Entry<Long, SceneCacheEntry> e : entries.entrySet()) {
			String code = e.getValue().code;
			if (code != null) {
				result.put(e.getKey(), code);
			}
		}
		return result;
	}

	/**
	 * 从缓存解析场景ID对应的缓存条目，未命中或已过期的自动加载或刷新缓存。
	 *
	 * @param scenesIds 场景ID集合
	 * @return 命中缓存的 场景ID -> 缓存条目 映射（未命中的 ID 不包含在结果中）
	 */
	private static Map<Long, SceneCacheEntry> resolveSceneEntries(Set<Long> scenesIds) {
		// Ids that are null or -1 are neither cached nor queried. Fresh entries are served from
		// the cache; expired or absent ones are collected and loaded in one pass.
		Map<Long, SceneCacheEntry> result = new HashMap<>(scenesIds.size());
		Set<Long> missCacheIds = new HashSet<>();

		for (Long id : scenesIds) {
			if (id == null || id == -1) {
				continue;
			}
			SceneCacheEntry entry = SCENES_CACHE.get(id);
			if (entry != null && !entry.isExpired()) {
				result.put(id, entry);
			} else {
				// The expired entry must be removed before loading: loadScenesIntoCache decides
				// whether to query branch_scenes with containsKey, so a stale entry left in place
				// would hide an id that exists only in branch_scenes.
				SCENES_CACHE.remove(id);
				missCacheIds.add(id);
			}
		}

		if (!missCacheIds.isEmpty()) {
			loadScenesIntoCache(missCacheIds);
			// The cache is read again after the load; ids found in neither table stay out of the
			// result, and because nothing marks them as missing they are queried again on every
			// later call.
			for (Long id : missCacheIds) {
				SceneCacheEntry entry = SCENES_CACHE.get(id);
				if (entry != null) {
					result.put(id, entry);
				}
			}
		}
		return result;
	}

	/**
	 * 批量加载场景到缓存（先查 tx_scenes，未命中再查 branch_scenes）
	 * @param scenesIds 待加载的场景ID集合
	 */
	private static void loadScenesIntoCache(Set<Long> scenesIds) {
		// Guards against building an empty "IN ()" list.
		if (scenesIds.isEmpty()) {
			return;
		}
		// 1440 minutes × 60 × 1000 = 86,400,000 ms; the long literal makes the product a long.
		long ttl = CACHE_EXPIRE_MINUTES * 60 * 1000L;
		// One placeholder per id, e.g. three ids give "?,?,?".
		String placeholders = String.join(",", Collections.nCopies(scenesIds.size(), "?"));
		Object[] params = scenesIds.toArray();

		// 第一步：查 t_cbs_dtx_tx_scenes
		long txScenesSqlStart = System.currentTimeMillis();
		final int[] txScenesRows = {0};
		// tx_scenes is matched on fid; a row found here is cached and will not be looked up again
		// in branch_scenes, so if an id exists in both tables the tx scene wins.
		DB.query(DBRoute.of(SYS_ROUTE),
				"SELECT fid, fcode, fname FROM t_cbs_dtx_tx_scenes WHERE fid IN (" + placeholders + ")",
				params, rs -> {
					while (rs.next()) {
						Long fid = rs.getLong("fid");
						// Overwrites any entry that another thread cached meanwhile.
						SCENES_CACHE.put(fid, new SceneCacheEntry(rs.getString("fname"), rs.getString("fcode"), ttl));
						txScenesRows[0]++;
					}
					return null;
				});
		log.info("loadScenesIntoCache tx_scenes SQL cost {}ms, queryIds={}, hitRows={}",
				System.currentTimeMillis() - txScenesSqlStart, scenesIds.size(), txScenesRows[0]);

		// 第二步：对未命中的 ID 再查 t_cbs_dtx_branch_scenes
		Set<Long> stillMissing = new HashSet<>();
		// Anything still absent from the cache after step one, including ids present in neither
		// table, goes to the second query.
		for (Long id : scenesIds) {
			if (!SCENES_CACHE.containsKey(id)) {
				stillMissing.add(id);
			}
		}
		if (!stillMissing.isEmpty()) {
			String ph2 = String.join(",", Collections.nCopies(stillMissing.size(), "?"));
			long brScenesSqlStart = System.currentTimeMillis();
			final int[] brScenesRows = {0};
			// Branch scenes are matched on fentryid, the same column listTxLog joins to
			// t_cbs_dtx_branch.fscenes_branch_id, and both tables' ids share one cache keyspace.
			DB.query(DBRoute.of(SYS_ROUTE),
					"SELECT fentryid, fcode, fname FROM t_cbs_dtx_branch_scenes WHERE fentryid IN (" + ph2 + ")",
					stillMissing.toArray(), rs -> {
						while (rs.next()) {
							Long fid = rs.getLong("fentryid");
							SCENES_CACHE.put(fid, new SceneCacheEntry(rs.getString("fname"), rs.getString("fcode"), ttl));
							brScenesRows[0]++;
						}
						return null;
					});
			log.info("loadScenesIntoCache branch_scenes SQL cost {}ms, queryIds={}, hitRows={}",
					System.currentTimeMillis() - brScenesSqlStart, stillMissing.size(), brScenesRows[0]);
		}
	}

	/**
	 * 获取异常任务
	 * @param billType ： 单据类型
	 * @param executeTime ： 任务执行的开始时间
	 * @param size ： 查询的事务条数上限
	 * @return ： 异常的后台任务列表
	 */
	public static List<BgTaskExceptionInfo> getKdtxExceptionInfo(String billType, Timestamp executeTime, Integer size,
		Set<String> ignoreTaskNumbers) {
		// Flow: fetch failed transactions for the bill type, load their recent logs with scene
		// names, resolve task codes, merge the logs into one summary per bill, then prune details
		// and empty bills. size is unboxed to int, so it must not be null; executeTime is
		// dereferenced once any transaction is found.
		long startTime = System.currentTimeMillis();
		// 存储异常的后台任务
		List<BgTaskExceptionInfo> bgTaskExceptionInfos = new ArrayList<>();
		// 存储临时结果
		Map<String, BgTaskExceptionInfo> map = new HashMap<>(8);
		// 获取所有不成功的事务id
		Set<BillTxInfo> xidList = getXidListWithBillInfoByBillType(billType, size, 0, executeTime);
		if (!xidList.isEmpty()) {
			// getKdtxLogInfo needs each xid's transaction scene id to attach the transaction scene
			// name to its logs.
			Map<String,Long> xidToTxScenesIdMap = new HashMap<>(xidList.size());
			for (BillTxInfo billTxInfo : xidList) {
				xidToTxScenesIdMap.put(billTxInfo.getXid(),billTxInfo.getScenesTxId());
			}
			// 返回异常单据的异常日志(每个xid只返回最新的部分日志)
			Map<String, List<TxLogInfo>> logsByXidList = getKdtxLogInfo(executeTime.toLocalDateTime(), xidToTxScenesIdMap);
			if (logsByXidList.isEmpty()) {
				log.info("getKdtxExceptionInfo cost {}ms, billType={}, logsByXidList empty, return empty",
					System.currentTimeMillis() - startTime, billType);
				return bgTaskExceptionInfos;
			}
			Set<String> xids = new HashSet<>(logsByXidList.keySet());
			// Keys have the form "xid#sceneName" and values are scene codes;
			// getBgTaskExceptionInfo rebuilds the same key from each log's task name.
			Map<String, String> taskNumberByXidList = getTaskNumberByXidList(xids);
			for (List<TxLogInfo> value : logsByXidList.values()) {
				for (TxLogInfo txLogInfo : value) {
					// Scans the whole transaction set for the log's xid on every log, so this
					// costs logs × transactions comparisons.
					BillTaskInfo billTaskInfo = getBgTaskBaseInfoByTxLogInfo(txLogInfo, xidList);
					// Merges the log into the per-bill summary keyed "billType#billId", adding or
					// updating a task detail.
					getBgTaskExceptionInfo(billTaskInfo, map, bgTaskExceptionInfos, txLogInfo, billType,
						taskNumberByXidList);
				}
			}
		}
		// 过滤掉执行结果为成功或者运行中的任务明细
		for (BgTaskExceptionInfo bgTaskExceptionInfo : bgTaskExceptionInfos) {
			List<BgTaskDetailInfo> taskDetailInfos = bgTaskExceptionInfo.getTaskDetailInfos();
			Iterator<BgTaskDetailInfo> iterator = taskDetailInfos.iterator();
			while (iterator.hasNext()) {
				BgTaskDetailInfo bgTaskDetailInfo = iterator.next();
				String result = bgTaskDetailInfo.getTaskExecuteResult();
				if (StatusEnum.SUCCESS.getName().equals(result) || StatusEnum.RUNNING.getName().equals(result)) {
					iterator.remove();
				} else if (ignoreTaskNumbers.contains(bgTaskDetailInfo.getTaskNumber())) {
					iterator.remove();
				}
			}
		}

		// A bill with no failed, unignored tasks left is not reported at all.
		bgTaskExceptionInfos.removeIf(bgTaskExceptionInfo -> bgTaskExceptionInfo.getTaskDetailInfos().isEmpty());

		log.info("getKdtxExceptionInfo cost {}ms, billType={}, exceptionBills={}",
			System.currentTimeMillis() - startTime, billType, bgTaskExceptionInfos.size());
		return bgTaskExceptionInfos;
	}

	/**
	 * 根据单据ID获取来自事务平台的后台任务信息
	 * @param billType : 单据类型
	 * @param billId ： 单据ID
	 * @return ：返回一个列表，包括每种后台任务对应的日志
	 */
	public static List<BgTaskDetailInfo> getTaskInfoByBillNumber(String billType, String billId,
		Set<String> ignoreTaskNumbers) {
		long startTime = System.currentTimeMillis();
		List<BgTaskDetailInfo> bgTaskDetailInfos = new ArrayList<>();
		// Exact match on the stored business id, unlike the LIKE pattern used for whole bill
		// types.
		String businessId = billType + "#" + billId;
		Set<String> xids = getXidListByBusinessId(businessId);
		if (xids.isEmpty()) {
			log.info("getTaskInfoByBillNumber cost {}ms, billType={}, billId={}, xidList empty",
				System.currentTimeMillis() - startTime, billType, billId);
			return bgTaskDetailInfos;
		}
		// Pulls up to 1000 logs in total across all of this bill's xids, newest first.
		Map<String, List<TxLogInfo>> xidLogs = listTxLog(xids, MAX_LOGS_PER_BILL);

		Map<String, String> taskNumberByXidList = getTaskNumberByXidList(xids);
		// Keyed by task name alone, so the same scene-and-action pair from different xids of this
		// bill merges into one entry.
		Map<String, BgTaskDetailInfo> map = new HashMap<>(8);
		for (Map.Entry<String, List<TxLogInfo>> items : xidLogs.entrySet()) {

			for (TxLogInfo txLogInfo : items.getValue()) {
				// Result 1 maps to success, 0 to running and any other value to failed;
				// getBgTaskBaseInfoByTxLogInfo applies the same rule.
				String status = "";
				if (txLogInfo.getResult() == 1) {
					status = StatusEnum.SUCCESS.getName();
				} else if (txLogInfo.getResult() == 0) {
					status = StatusEnum.RUNNING.getName();
				} else {
					status = StatusEnum.FAILED.getName();
				}
				BgTaskDetailInfo bgTaskDetailInfo = new BgTaskDetailInfo();
				// 任务名称完整任务名，为子场景名称-动作类型
				String taskName = "";
				if (txLogInfo.getBranchDesc() != null) {
					taskName = txLogInfo.getBranchDesc() + "-" + txLogInfo.getActionTypeDesc();
				} else {
					taskName = txLogInfo.getTxDesc() + "-" + txLogInfo.getActionTypeDesc();
				}
				// 对应任务编码
				String key = txLogInfo.getXid() + "#" + taskName.split("-")[0];
				String taskNumber = taskNumberByXidList.get(key);
				String createTime = formatDate(txLogInfo.getCreateTime());
				// A log without a create time contributes nothing, neither to the summary nor to
				// the detail list.
				if (createTime == null) {
					log.warn("getTaskInfoByBillNumber：txLog.createTime 为空，xid：{}，跳过", txLogInfo.getXid());
					continue;
				}
				String updateTimeStr = formatDate(txLogInfo.getUpdatedTime());
				// updateTime为null时使用createTime作为兜底
				String endTime = (updateTimeStr == null) ? createTime : updateTimeStr;
				if (map.containsKey(taskName)) {
					bgTaskDetailInfo = map.get(taskName);
					List<TaskDetail> taskDetailList = bgTaskDetailInfo.getTaskDetailList();
					String taskEndTime = bgTaskDetailInfo.getTaskEndTime();
					// endTime比较(字符串格式统一:yyyy-MM-dd HH:mm:ss)
					if ((endTime.compareTo(taskEndTime) >= 0)) {
						bgTaskDetailInfo.setTaskEndTime(endTime);
						bgTaskDetailInfo.setTaskExecuteResult(status);
						bgTaskDetailInfo.setTaskExecuteResultDesc(txLogInfo.getRemark());
						bgTaskDetailInfo.setTaskExecuteDisplayResult(txLogInfo.getRemark());
					}
					// The detail list holds at most 50 rows per task name; further logs can still
					// update the summary fields above but add no rows.
					if (taskDetailList.size() < MAX_LOGS_PER_XID) {
						TaskDetail taskDetail = new TaskDetail();
						taskDetail.setTaskStatus(status);
						taskDetail.setTaskExcuteResult(txLogInfo.getRemark());
						taskDetail.setTaskDisplayReslut(txLogInfo.getRemark());
						taskDetail.setTaskExcuteTime(createTime);
						taskDetail.setTaskName(taskName);
						taskDetailList.add(taskDetail);
					}
				} else {
					// The first log seen for a task name fixes its start time, number and bill
					// fields; later logs never change them.
					bgTaskDetailInfo.setTaskExecuteResultDesc(txLogInfo.getRemark());
					bgTaskDetailInfo.setSrcInfo("kdtx");
					bgTaskDetailInfo.setTaskExecuteDisplayResult(txLogInfo.getRemark());
					bgTaskDetailInfo.setTaskStartTime(createTime);
					bgTaskDetailInfo.setTaskEndTime(endTime);
					bgTaskDetailInfo.setTaskExecuteResult(status);
					bgTaskDetailInfo.setTaskName(taskName);
					bgTaskDetailInfo.setTaskNumber(taskNumber);
					bgTaskDetailInfo.setBillId(billId);
					bgTaskDetailInfo.setBillType(billType);

					TaskDetail taskDetail = new TaskDetail();
					taskDetail.setTaskStatus(status);
					taskDetail.setTaskExcuteResult(txLogInfo.getRemark());
					taskDetail.setTaskExcuteTime(createTime);
					taskDetail.setTaskDisplayReslut(txLogInfo.getRemark());
					taskDetail.setTaskName(taskName);
					List<TaskDetail> taskDetails = new ArrayList<>();
					taskDetails.add(taskDetail);
					bgTaskDetailInfo.setTaskDetailList(taskDetails);
					bgTaskDetailInfos.add(bgTaskDetailInfo);
					// Registered by name so later logs with the same task name take the merge
					// branch.
					map.put(taskName, bgTaskDetailInfo);
				}
			}
		}

		// Filtering happens after all logs are merged, so ignored tasks still cost a lookup but
		// never reach the caller.
		if (!ignoreTaskNumbers.isEmpty()) {
			bgTaskDetailInfos.removeIf(info -> ignoreTaskNumbers.contains(info.getTaskNumber()));
		}

		log.info("getTaskInfoByBillNumber cost {}ms, billType={}, billId={}, taskInfoSize={}",
			System.currentTimeMillis() - startTime, billType, billId, bgTaskDetailInfos.size());
		return bgTaskDetailInfos;
	}

	/**
	 * 返回所有单据的分布式事务任务异常信息
	 * @param billType ：单据类型
	 * @param billIds ：单据id集合
	 * @return ：单据id到单据异常事务任务异常信息map
	 */
	public static Map<Object, List<BgTaskDetailInfo>> getExceptionTaskInfo(String billType, List<Object> billIds,
		Set<String> ignoreTaskNumbers) {
		// Runs getTaskInfoByBillNumber once per bill, each costing one xid query, one log query
		// per 50 xids and one task-code query, so the work grows linearly with the number of
		// bills.
		Map<Object, List<BgTaskDetailInfo>> map = new HashMap<>(8);
		for (Object billId : billIds) {
			List<BgTaskDetailInfo> taskInfoByBillNumber =
				getTaskInfoByBillNumber(billType, String.valueOf(billId), ignoreTaskNumbers);
			// 删除执行成功的
			taskInfoByBillNumber.removeIf(
				bgTaskDetailInfo -> StatusEnum.SUCCESS.getName().equals(bgTaskDetailInfo.getTaskExecuteResult()));
			if (!taskInfoByBillNumber.isEmpty()) {
				// The caller's original billId object is the key, while the query used its
				// String.valueOf form; bills with nothing left are left out.
				map.put(billId, taskInfoByBillNumber);
			}
		}
		return map;
	}

	/**
	 * 返回所有单据分布式事务重试任务，按 fid 增量分页，只查询最近N天的单据
	 *
	 * @param billTypes 单据类型列表
	 * @param recentDays 最近N天
	 * @param maxId 上次查询的最大ID(增量游标)
	 * @param pageSize 每页大小
	 * @return 单据类型到分布式事务任务异常信息的映射(合计最多 pageSize 条)
	 */
	public static Map<String, List<BgTaskDetailInfo>> getAllRetryTaskInfo(List<String> billTypes, int recentDays,
		long maxId, int pageSize) {
		long startTime = System.currentTimeMillis();
		Map<String, List<BgTaskDetailInfo>> map = new HashMap<>(8);
		if (billTypes == null || billTypes.isEmpty()) {
			log.info("getAllRetryTaskInfo cost {}ms, billTypes empty, return empty",
				System.currentTimeMillis() - startTime);
			return map;
		}
		// 1. 查询时间窗口
		Timestamp beginTime = Timestamp.valueOf(LocalDateTime.now().minusDays(recentDays));
		Timestamp endTime = Timestamp.valueOf(LocalDateTime.now().minusMinutes(10L));

		// 1.1 一次性获取所有忽略任务编码
		Set<String> ignoreTaskNumbers = new HashSet<>();
		for (String billType : billTypes) {
			ignoreTaskNumbers.addAll(BackgroundTaskServiceHelper.getIgnoreTaskNumbers(billType));
		}
		StringBuilder likeClause = new StringBuilder();
		// 参数里加上 beginTime、endTime 和 maxId
		Object[] params = new Object[billTypes.size() + 3];
		int idx = 0;
		for (int i = 0; i < billTypes.size(); i++) {
			if (i > 0) {
				likeClause.append(" OR ");
			}
			likeClause.append("b.fbusiness_id LIKE ?");
			params[idx++] = billTypes.get(i) + "#%";
		}
		params[idx++] = beginTime;
		params[idx++] = endTime;
		params[idx++] = maxId;
		// 2. 批量查询原始数据（N 天窗口 + 10 分钟缓冲），增量游标 + TOP 限制，单次SQL避免循环查询
		String sql = "SELECT TOP " + pageSize + " tx.fid, b.fbusiness_id, tx.fscenes_tx_id, tx.fcreate_time "
			+ "FROM t_cbs_dtx_business b JOIN t_cbs_dtx_transaction tx ON b.fxid = tx.fxid "
			+ "WHERE (" + likeClause + ") "
			+ "AND tx.fstatus = 7 AND tx.fcreate_time >= ? AND tx.fcreate_time <= ? AND tx.fid > ? "
			+ "ORDER BY tx.fid ASC";

		// 存储原始数据：fid, scenesTxId, businessId, createTime
		List<long[]> rawRows = new ArrayList<>();
		List<String> businessIdsRaw = new ArrayList<>();
		List<String> createTimes = new ArrayList<>();
		Set<Long> scenesTxIds = new HashSet<>();

		long sqlStart = System.currentTimeMillis();
		DB.query(DBRoute.of(SYS_ROUTE), sql, params, rs -> {
			while (rs.next()) {
				long fid = rs.getLong("fid");
				long scenesTxId = rs.getLong("fscenes_tx_id");
				String businessIdRaw = rs.getString("fbusiness_id");
				Timestamp ts = rs.getTimestamp("fcreate_time");
				// Skipping here, before anything is added, keeps the parallel lists aligned.
				if (ts == null) {
					log.warn("后台任务重试：t_cbs_dtx_transaction.fcreate_time 为空，fid：{}", fid);
					continue;
				}
				String createTime = ts.toLocalDateTime().format(RETRY_TIME_FORMATTER);
				rawRows.add(new long[] {fid, scenesTxId});
				businessIdsRaw.add(businessIdRaw);
				createTimes.add(createTime);
				scenesTxIds.add(scenesTxId);
			}
			return null;
		});
		log.info("getAllRetryTaskInfo SQL cost {}ms, billTypes={}, maxId={}, pageSize={}, rawRows={}",
				System.currentTimeMillis() - sqlStart, billTypes.size(), maxId, pageSize, rawRows.size());

		if (rawRows.isEmpty()) {
			log.info("getAllRetryTaskInfo cost {}ms, no raw rows, return empty",
					System.currentTimeMillis() - startTime);
			return map;
		}

		// 3. 批量解析 scenesTxId → taskNumber(走缓存)
		Map<Long, String> sceneCodeMap = batchGetSceneCodes(scenesTxIds);

		Map<String, BgTaskDetailInfo> dedupMap = new LinkedHashMap<>(rawRows.size());
		for (int i = 0; i < rawRows.size(); i++) {
			long fid = rawRows.get(i)[0];
			long scenesTxId = rawRows.get(i)[1];
			String businessIdRaw = businessIdsRaw.get(i);
			String createTime = createTimes.get(i);

			// Splits on the first '#': "AB#42" gives type "AB" and id "42"; no '#' (-1) or an
			// empty type (0) skips the row.
			int sharpIdx = businessIdRaw.indexOf('#');
			if (sharpIdx <= 0) {
				continue;
			}

			String billType = businessIdRaw.substring(0, sharpIdx);
			String businessId = businessIdRaw.substring(sharpIdx + 1);
			String taskNumber = sceneCodeMap.get(scenesTxId);
			if (taskNumber == null || taskNumber.isEmpty() || ignoreTaskNumbers.contains(taskNumber)) {
				continue;
			}

			// One retry entry per bill and task code, whatever the number of transactions behind
			// it.
			String dedupKey = billType + "#" + businessId + "#" + taskNumber;
			BgTaskDetailInfo existing = dedupMap.get(dedupKey);
			// 保留同一去重键下 fid 最大的事务
			if (existing == null || existing.getId() < fid) {
				BgTaskDetailInfo info = new BgTaskDetailInfo();
				info.setId(fid);
				info.setTaskNumber(taskNumber);
				info.setBillId(businessId);
				info.setBillType(billType);
				TaskDetail detail = new TaskDetail();
				detail.setTaskExcuteTime(createTime);
				List<TaskDetail> taskDetails = new ArrayList<>();
				taskDetails.add(detail);
				info.setTaskDetailList(taskDetails);
				dedupMap.put(dedupKey, info);
			}
		}

		// Groups the surviving entries by bill type; the total across all lists is at most
		// pageSize.
		for (BgTaskDetailInfo info : dedupMap.values()) {
			map.computeIfAbsent(info.getBillType(), k -> new ArrayList<>()).add(info);
		}
		log.info("getAllRetryTaskInfo cost {}ms, billTypeKeys={}, totalRetryTasks={}",
				System.currentTimeMillis() - startTime, map.size(), dedupMap.size());
		return map;
	}

	/**
	 * 根据任务编码和单据ID进行后台任务重试
	 * @param taskNumber ： 任务编码（事务场景编码）
	 * @param businessId ： 单据ID
	 * @return : 返回重试结果
	 */
	public static CompensateResponse retry(String taskNumber, String businessId) {
		// Callers get null, not an empty response, when either argument is empty.
		if (StringUtils.isEmpty(businessId) || StringUtils.isEmpty(taskNumber)) {
			return null;
		}
		// Only transactions whose own tx scene has this code are matched; branch scene codes are
		// not looked at here.
		String sql = "select fxid as xid from t_cbs_dtx_transaction tcdt join t_cbs_dtx_tx_scenes tcdts "
			+ "on tcdt.fscenes_tx_id = tcdts.fid where fcode = ? and fxid in "
			+ "(select fxid from t_cbs_dtx_business where  fbusiness_id = ?)";
		long sqlStart = System.currentTimeMillis();
		List<String> xidlist = DB.query(DBRoute.of(SYS_ROUTE), sql, new Object[] {taskNumber, businessId}, rs -> {
			List<String> xidList = new ArrayList<>(10);
			while (rs.next()) {
				xidList.add(rs.getString("xid"));
			}
			return xidList;
		});
		log.info("retry queryXid SQL cost {}ms, taskNumber={}, businessId={}, xidCount={}",
				System.currentTimeMillis() - sqlStart, taskNumber, businessId, xidlist.size());
		// The dispatch service is looked up on each call from the app id registered for the
		// transaction platform.
		String serviceAppId = ServiceLookup.getServiceAppId(AppInfo.APP_ID.getName());
		DtxTxDispatchService service =
			ServiceLookup.lookup(DtxTxDispatchService.class, serviceAppId);
		List<Map<String, String>> infos = new ArrayList<>(xidlist.size());
		for (String xid : xidlist) {
			Map<String, String> data = new HashMap<>();
			data.put("xid", xid);
			// Every xid gets the same fixed seq and sync values.
			data.put("seq", "-1");
			data.put("sync", String.valueOf(true));
			infos.add(data);
		}
		// Called even when no xid was found, with an empty list; whatever the service returns for
		// that is passed back.
		return service.manuallyRetry(infos);
	}

	/**
	 * 返回分布式事务异常日志的一部分(每个xid最多返回 MAX_LOGS_PER_XID 条最新日志)
	 * @param executeTime ： 查询的开始时间
	 * @param xidToTxScenesIdMap ：xid到事务场景ID的映射
	 * @return ： 将结果封装到了map中 由xid映射到日志
	 */
	private static Map<String, List<TxLogInfo>> getKdtxLogInfo(LocalDateTime executeTime,
			Map<String, Long> xidToTxScenesIdMap) {
		// Three stages: load the newest logs per xid in batches, map their branch ids to branch
		// scene ids, then attach transaction and branch scene names from the cache.
		long methodStart = System.currentTimeMillis();
		Map<String, List<TxLogInfo>> result = new HashMap<>(8);
		Set<String> branchIdSet = new HashSet<>(8);
		Set<Long> txScenesIdSet = new HashSet<>(xidToTxScenesIdMap.values());
		if (xidToTxScenesIdMap.isEmpty()) {
			log.info("getKdtxLogInfo cost {}ms, xidToTxScenesIdMap empty, return empty",
					System.currentTimeMillis() - methodStart);
			return result;
		}
		LocalDateTime now = LocalDateTime.now();
		// Upper bound of the window, matching the ten-minute buffer used when the transactions
		// were selected.
		LocalDateTime localDateTime = now.minusMinutes(10L);
		List<String> abnormalXidList = new ArrayList<>(xidToTxScenesIdMap.keySet());

		// 分批查询t_cbs_dtx_logs表
		long step1Start = System.currentTimeMillis();
		int step1BatchCount = 0;
		long step1TotalSqlMs = 0L;
		// Batches of 50 xids: 120 xids run as [0,50), [50,100) and [100,120), three queries.
		for (int batchStart = 0; batchStart < abnormalXidList.size(); batchStart += XID_BATCH_SIZE) {
			int batchEnd = Math.min(batchStart + XID_BATCH_SIZE, abnormalXidList.size());
			List<String> batchXids = abnormalXidList.subList(batchStart, batchEnd);

			// 给xidList加？，用于批量查询
			String placeholders = String.join(",", Collections.nCopies(batchXids.size(), "?"));
			// Batch xids first, then the two time bounds, in placeholder order.
			Object[] params = new Object[batchXids.size() + 2];
			int i = 0;
			for (String xid : batchXids) {
				params[i++] = xid;
			}
			params[i++] = executeTime;
			params[i]   = localDateTime;
			step1BatchCount++;

			// Each batch reads at most 3000 rows, newest first, so the first 50 rows kept for an
			// xid are its 50 newest in the window.
			String txLogSql = "SELECT TOP 3000 fxid, fbranch_id, faction_type, fresult, fremark, fcreate_time, fupdate_time "
					+ "from t_cbs_dtx_logs "
					+ "where fxid in (" + placeholders + ") and fcreate_time >= ? and fcreate_time <= ? "
					+ "order by fcreate_time desc,fid desc";

			// TOP 3000 限制结果集大小，每个xid在内存中最多保留 MAX_LOGS_PER_XID 条最新日志

			// 用于存储已经达到每个Xid查询到的日志最大量的xid集合
			Set<String> saturatedXids = new HashSet<>(batchXids.size());
			int batchSize = batchXids.size();
			long batchSqlStart = System.currentTimeMillis();
			DB.query(DBRoute.of(SYS_ROUTE), txLogSql, params, rs -> {
				while (rs.next()) {
					String xid = rs.getString("fxid");
					// 跳过该xid，因为该xid已经查询到充足的日志了
					if (saturatedXids.contains(xid)) {
						continue;
					}
					// Lists are created lazily, so only xids with at least one log in the window
					// show up in the result.
					List<TxLogInfo> xidLogs = result.computeIfAbsent(xid, k -> new ArrayList<>());
					// 每个xid最多保留 MAX_LOGS_PER_XID 条日志
					if (xidLogs.size() < MAX_LOGS_PER_XID) {
						String fbranchId = rs.getString("fbranch_id");
						int actionType = rs.getInt("faction_type");
						int fresult = rs.getInt("fresult");
						Timestamp fcreateTime = rs.getTimestamp("fcreate_time");
						Timestamp fendTime = rs.getTimestamp("fupdate_time");
						TxLogInfo txLogInfo = new TxLogInfo();
						txLogInfo.setXid(xid);
						txLogInfo.setBranchXid(fbranchId);
						txLogInfo.setActionTypeDesc(ActionType.get(actionType).getName());
						txLogInfo.setResult(fresult);
						txLogInfo.setRemark(rs.getString("fremark"));
						txLogInfo.setCreateTime(fcreateTime);
						txLogInfo.setUpdatedTime(fendTime);

						xidLogs.add(txLogInfo);
						// Collects branch ids for the single branch lookup after all batches.
						branchIdSet.add(fbranchId);
					} else {
						// 已经有max数量的日志，不用再加了
						saturatedXids.add(xid);
						// 本批所有xid都已饱和时提前退出
						if (saturatedXids.size() >= batchSize) {
							break;
						}
					}
				}
				return null;
			});
			step1TotalSqlMs += (System.currentTimeMillis() - batchSqlStart);
		}
		log.info("getKdtxLogInfo step1 t_cbs_dtx_logs cost {}ms (sqlSum {}ms), totalXids={}, batches={}, branchIdSet={}",
				System.currentTimeMillis() - step1Start, step1TotalSqlMs, abnormalXidList.size(),
				step1BatchCount, branchIdSet.size());
		Map<String, Long> branchToBranchScenesIdMap = new HashMap<>(8);
		Set<Long> branchScenesIdSet = new HashSet<>(8);
		// One IN query for all branch ids at once, not batched.
		if (!branchIdSet.isEmpty()) {
			String branchPlaceholders = String.join(",", Collections.nCopies(branchIdSet.size(), "?"));
			Object[] branchParam = branchIdSet.toArray();
			String branchSql = "select fbranch_id, fscenes_branch_id from t_cbs_dtx_branch where fbranch_id in ("
					+ branchPlaceholders + ")";
			long branchSqlStart = System.currentTimeMillis();
			DB.query(DBRoute.of(SYS_ROUTE), branchSql, branchParam, rs -> {
				while (rs.next()) {
					String branchId = rs.getString("fbranch_id");
					Long scenesBranchId = rs.getLong("fscenes_branch_id");
					branchToBranchScenesIdMap.put(branchId, scenesBranchId);
					branchScenesIdSet.add(scenesBranchId);
				}
				return null;
			});
			log.info("getKdtxLogInfo step2 t_cbs_dtx_branch SQL cost {}ms, branchIdSet={}, hitRows={}",
					System.currentTimeMillis() - branchSqlStart, branchIdSet.size(), branchToBranchScenesIdMap.size());
		}
		// 汇总事务场景ID和分支场景ID，批量获取名称
		Set<Long> allScenesIdSet = new HashSet<>(txScenesIdSet);
		allScenesIdSet.addAll(branchScenesIdSet);

		// 通过缓存获取场景名称
		Map<Long, String> scenesIdToNameMap = getScenesNameFromCache(allScenesIdSet);

		// 将所有查询到的的结果添加上描述字段
		for (Map.Entry<String, List<TxLogInfo>> entry : result.entrySet()) {
			String xid = entry.getKey();
			Long txScenesId = xidToTxScenesIdMap.get(xid);
			if (txScenesId != null) {
				String txSceneName = scenesIdToNameMap.get(txScenesId);
				for (TxLogInfo txLogInfo : entry.getValue()) {
					txLogInfo.setTxDesc(txSceneName);
				}
			}

			for (TxLogInfo txLogInfo : entry.getValue()) {
				String branchId = txLogInfo.getBranchXid();
				Long branchScenesId = branchToBranchScenesIdMap.get(branchId);
				if (branchScenesId != null) {
					String branchSceneName = scenesIdToNameMap.get(branchScenesId);
					txLogInfo.setBranchDesc(branchSceneName);
				}
			}
		}
		log.info("getKdtxLogInfo cost {}ms, xidCount={}, resultXids={}",
				System.currentTimeMillis() - methodStart, xidToTxScenesIdMap.size(), result.size());
		return result;
	}

	/**
	 * 从缓存获取场景名称
	 * @param scenesIdSet 场景ID集合
	 * @return 场景ID到场景名称的映射
	 */
	private static Map<Long, String> getScenesNameFromCache(Set<Long> scenesIdSet) {
		// Same as batchGetSceneCodes but for names; ids without a name are absent from the result.
		Map<Long, String> result = new HashMap<>(8);
		Map<Long, SceneCacheEntry> entries = resolveSceneEntries(scenesIdSet);
		for (Map.Entry<Long, SceneCacheEntry> e : entries.entrySet()) {
			String name = e.getValue().name;
			if (name != null) {
				result.put(e.getKey(), name);
			}
		}
		return result;
	}

	/**
	 * 传入xid，返回对应的事务日志
	 * @param xids xid集合，分批按照xids查询
	 * @param pageSize 返回的日志条数上限
	 * @return ：按xid分组的事务日志详细数据
	 */
	public static Map<String, List<TxLogInfo>> listTxLog(Set<String> xids, int pageSize) {
		// pageSize caps the total across all xids, not each xid.
		long methodStart = System.currentTimeMillis();
		Map<String, List<TxLogInfo>> result = new HashMap<>(8);
		if (xids == null || xids.isEmpty()) {
			log.info("listTxLog cost {}ms, xids empty, return empty", System.currentTimeMillis() - methodStart);
			return result;
		}

		// 将xids转换为列表以便分批
		List<String> xidList = new ArrayList<>(xids);
		List<TxLogInfo> allLogs = new ArrayList<>();


		// 分批查询，每批最多 pageSize 条
		long sqlStart = System.currentTimeMillis();
		int batchCount = 0;
		// Each batch of 50 xids may return up to pageSize rows; 120 xids with pageSize 1000 run
		// three queries, fetch up to 3000 rows and keep the newest 1000.
		for (int batchStart = 0; batchStart < xidList.size(); batchStart += XID_BATCH_SIZE) {
			int batchEnd = Math.min(batchStart + XID_BATCH_SIZE, xidList.size());
			List<String> batchXids = xidList.subList(batchStart, batchEnd);

			// 给batchXids加？，用于批量查询
			String placeholders = String.join(",", Collections.nCopies(batchXids.size(), "?"));
			// Left joins keep logs whose transaction scene, branch or branch scene row is missing,
			// with null names; branch scenes are matched on fentryid as in loadScenesIntoCache.
			String sql = "SELECT TOP " + pageSize
					+ " tl.fxid as xid, ts.fname as tx_desc, tl.faction_type as action_type, tl.fresult as result, tl.fbranch_id as branch_xid, tsb.fname as branch_desc, tl.fremark as remark, tl.fcreate_time as start_time, tl.fupdate_time as end_time "
					+ "FROM t_cbs_dtx_logs tl LEFT JOIN t_cbs_dtx_transaction AS trs ON trs.fxid = tl.fxid "
					+ "LEFT JOIN t_cbs_dtx_tx_scenes AS ts ON ts.fid = trs.fscenes_tx_id "
					+ "LEFT JOIN t_cbs_dtx_branch AS tb ON tb.fbranch_id = tl.fbranch_id "
					+ "LEFT JOIN t_cbs_dtx_branch_scenes AS tsb ON tsb.fentryid = tb.fscenes_branch_id "
					+ "where trs.fxid in (" + placeholders + ")   ORDER BY tl.fcreate_time desc, tl.fid desc ";

			DB.query(DBRoute.of(SYS_ROUTE), sql, batchXids.toArray(), rs -> {
				while (rs.next()) {
					TxLogInfo txLogInfo = new TxLogInfo();
					txLogInfo.setXid(rs.getString("xid"));
					txLogInfo.setTxDesc(rs.getString("tx_desc"));
					int actionType = rs.getInt("action_type");
					txLogInfo.setActionType(actionType);
					txLogInfo.setActionTypeDesc(ActionType.get(actionType).getName());
					txLogInfo.setResult(rs.getInt("result"));
					txLogInfo.setBranchXid(rs.getString("branch_xid"));
					txLogInfo.setBranchDesc(rs.getString("branch_desc"));
					txLogInfo.setRemark(rs.getString("remark"));
					txLogInfo.setCreateTime(rs.getTimestamp("start_time"));
					txLogInfo.setUpdatedTime(rs.getTimestamp("end_time"));
					allLogs.add(txLogInfo);
				}
				return null;
			});
			batchCount++;
		}
		log.info("listTxLog SQL cost {}ms, totalXids={}, batches={}, allLogsRows={}",
				System.currentTimeMillis() - sqlStart, xidList.size(), batchCount, allLogs.size());

		// 在内存中按创建时间降序排序
		allLogs.sort((a1, a2) -> {
			java.util.Date d1 = a1.getCreateTime();
			java.util.Date d2 = a2.getCreateTime();
			if (d1 == null && d2 == null) {
				return 0;
			}
			if (d1 == null) {
				return 1;
			}
			if (d2 == null) {
				return -1;
			}
			return d2.compareTo(d1);
		});

		// 取前pageSize条
		List<TxLogInfo> topLogs = allLogs.size() > pageSize ? allLogs.subList(0, pageSize) : allLogs;

		// 按xid分组
		for (TxLogInfo txLog : topLogs) {
			result.computeIfAbsent(txLog.getXid(), k -> new ArrayList<>()).add(txLog);
		}
		log.info("listTxLog cost {}ms, xidCount={}, topLogs={}, resultXids={}",
				System.currentTimeMillis() - methodStart, xidList.size(), topLogs.size(), result.size());
		return result;
	}

	/**
	 * 获取一个单据对应的大事务编号
	 * @param businessId 业务ID（单据类型#单据ID）
	 * @return :大事务编号
	 */
	private static Set<String> getXidListByBusinessId(String businessId) {
		// Up to 1000 xids for one business id; the set removes duplicates.
		String sql = "select TOP 1000 fxid from t_cbs_dtx_business where fbusiness_id = ?";
		Set<String> set = new HashSet<>();
		long sqlStart = System.currentTimeMillis();
		DB.query(DBRoute.of(SYS_ROUTE), sql, new Object[] {businessId}, rs -> {
			while (rs.next()) {
				set.add(rs.getString("fxid"));
			}
			return set;
		});
		log.info("getXidListByBusinessId SQL cost {}ms, businessId={}, xidCount={}",
				System.currentTimeMillis() - sqlStart, businessId, set.size());
		return set;
	}

	/**
	 * 根据单据类型获取异常事务编号列表及其对应的单据ID和 fscenes_tx_id
	 * @param billType : 单据类型
	 * @return ： 事务编号列表异常
	 */
	private static Set<BillTxInfo> getXidListWithBillInfoByBillType(String billType, int billLimit, int billStart,
																	Timestamp executeTime) {
		String param = billType + "#%";
		// Same ten-minute buffer as the other failed-transaction queries.
		Timestamp endTime = Timestamp.valueOf(LocalDateTime.now().minusMinutes(10L));
		// TOP takes a count and a start of billStart × billLimit; the only caller passes start 0,
		// so size 20 renders "TOP 20,0". No ORDER BY is given, so which rows fill the page is up
		// to the database.
		String sql = "select TOP " + billLimit + "," + (billStart * billLimit)
				+ " b.fxid, b.fbusiness_id, tx.fscenes_tx_id from t_cbs_dtx_business b join t_cbs_dtx_transaction tx "
				+ "on b.fxid = tx.fxid where b.fbusiness_id like ? and tx.fstatus = 7 and tx.fcreate_time >= ? and tx.fcreate_time <= ?";
		Set<BillTxInfo> xidList = new HashSet<>();
		long sqlStart = System.currentTimeMillis();
		DB.query(DBRoute.of(SYS_ROUTE), sql, new Object[] {param, executeTime, endTime}, rs -> {
			while (rs.next()) {
				BillTxInfo billTxInfo = new BillTxInfo();
				String fxid = rs.getString("fxid");
				// The bill id is what remains after removing "billType#" from the stored business
				// id.
				String businessId = rs.getString("fbusiness_id").replace(billType + "#", "");
				billTxInfo.setXid(fxid);
				billTxInfo.setBillId(businessId);
				billTxInfo.setScenesTxId(rs.getLong("fscenes_tx_id"));
				xidList.add(billTxInfo);
			}
			return xidList;
		});
		log.info("getXidListWithBillInfoByBillType SQL cost {}ms, billType={}, billLimit={}, billStart={}, executeTime={}, xidListSize={}",
				System.currentTimeMillis() - sqlStart, billType, billLimit, billStart, executeTime, xidList.size());
		return xidList;
	}

	/**
	 * 根据日志的详细信息得到基本任务信息
	 * @param txLogInfo : 事务日志的详细信息
	 * @param xidList ：事务与单据信息集合
	 * @return ： 封装任务名称，单据ID和状态的结果信息
	 */
	private static BillTaskInfo getBgTaskBaseInfoByTxLogInfo(TxLogInfo txLogInfo, Set<BillTxInfo> xidList) {
		// Looks up the bill id by matching xid; if no transaction matches, the bill id stays
		// unset.
		BillTaskInfo billTaskInfo = new BillTaskInfo();
		String xid = txLogInfo.getXid();
		for (BillTxInfo billTxInfo : xidList) {
			if (billTxInfo.getXid().equals(xid)) {
				billTaskInfo.setBillId(billTxInfo.getBillId());
				break;
			}
		}
		// Same naming and result rules as getTaskInfoByBillNumber, so both paths produce matching
		// task names and statuses.
		if (txLogInfo.getBranchDesc() != null) {
			billTaskInfo.setTaskName(txLogInfo.getBranchDesc() + "-" + txLogInfo.getActionTypeDesc());
		} else {
			billTaskInfo.setTaskName(txLogInfo.getTxDesc() + "-" + txLogInfo.getActionTypeDesc());
		}
		if (txLogInfo.getResult() == 1) {
			billTaskInfo.setBillStatus(StatusEnum.SUCCESS.getName());
		} else if (txLogInfo.getResult() == 0) {
			billTaskInfo.setBillStatus(StatusEnum.RUNNING.getName());
		} else {
			billTaskInfo.setBillStatus(StatusEnum.FAILED.getName());
		}
		return billTaskInfo;
	}

	/**
	 * 返回taskNumberMap
	 * @param xids ： 大事务编号集合
	 * @return ：taskNumberMap
	 */
	private static Map<String, String> getTaskNumberByXidList(Set<String> xids) {
		// Empty input returns an empty map without building an "IN ()" query.
		Map<String, String> taskNumberMap = new HashMap<>();
		if (xids.isEmpty()) {
			return taskNumberMap;
		}

		// 构建 IN 子句的占位符
		String placeholders = String.join(",", Collections.nCopies(xids.size(), "?"));

		// 根据事务ID获取分支场景或场景名称。
		String sql = "SELECT "+
			" t.fxid, t.fscenes_tx_id, s.fcode, s.fname, s.fremark "+
			"FROM t_cbs_dtx_transaction t "+
			"INNER JOIN ("+
			"    SELECT fid, fcode, fname, fremark FROM t_cbs_dtx_branch_scenes\n" +
			"    UNION \n" +
			"    SELECT fid, fcode, fname, fremark FROM t_cbs_dtx_tx_scenes\n" +
			") s ON t.fscenes_tx_id = s.fid\n" +
			"WHERE t.fxid IN (" + placeholders + ")";

		long sqlStart = System.currentTimeMillis();
		DB.query(DBRoute.of(SYS_ROUTE), sql, xids.toArray(), rs -> {
			while (rs.next()) {
				// key由fxid和fname拼接而成key为xid#fname，value为fcode
				String key = rs.getString("fxid") + "#" +rs.getString("fname");
				String value = rs.getString("fcode");
				taskNumberMap.put(key, value);
			}
			return taskNumberMap;
		});
		log.info("getTaskNumberByXidList SQL cost {}ms, xidCount={}, taskNumberMapSize={}",
				System.currentTimeMillis() - sqlStart, xids.size(), taskNumberMap.size());

		return taskNumberMap;
	}

	/**
	 * 获得单个后台任务异常对象信息
	 * @param billTaskInfo  : 处理后的分布式事务的任务信息
	 * @param map ：单据到异常任务信息的映射
	 * @param bgTaskExceptionInfos ： 要返回的结果集合
	 * @param txLogInfo ：日志的详细信息
	 * @param billType ：单据类型
	 * @param taskNumberMap ： 存放任务名称由xid指向任务编码的map
	 */
	private static void getBgTaskExceptionInfo(BillTaskInfo billTaskInfo, Map<String, BgTaskExceptionInfo> map,
		List<BgTaskExceptionInfo> bgTaskExceptionInfos, TxLogInfo txLogInfo, String billType,
		Map<String, String> taskNumberMap) {
		// One summary per bill, identified by "billType#billId".
		String mapKey = billType + "#" + billTaskInfo.getBillId();

		BgTaskExceptionInfo bgTaskExceptionInfo;
		BgTaskDetailInfo bgTaskDetailInfo;
		String taskName = billTaskInfo.getTaskName();
		// Part of the task name before the first '-', i.e. the scene name used in the task-code
		// key.
		String taskDesc = billTaskInfo.getTaskName().split("-")[0];
		String status = billTaskInfo.getBillStatus();
		String billId = billTaskInfo.getBillId();
		String key = txLogInfo.getXid() + "#" + taskDesc;
		String taskNumber = taskNumberMap.get(key);
		String createTime = formatDate(txLogInfo.getCreateTime());
		// Logs without a create time are dropped before they can create or change any summary.
		if (createTime == null) {
			log.warn("getBgTaskExceptionInfo：txLog.createTime 为空，xid：{}，跳过此条日志", txLogInfo.getXid());
			return;
		}
		String updateTimeStr = formatDate(txLogInfo.getUpdatedTime());
		// updateTime为null时使用createTime作为兜底
		String endTime = (updateTimeStr == null) ? createTime : updateTimeStr;
		// For a known bill, an existing detail is reused only if both task name and task number
		// match; with an unknown task number each such log adds its own detail row.
		if (map.containsKey(mapKey)) {
			bgTaskExceptionInfo = map.get(mapKey);
			List<BgTaskDetailInfo> taskDetailInfos = bgTaskExceptionInfo.getTaskDetailInfos();
			bgTaskDetailInfo = null;
			for (BgTaskDetailInfo taskDetailInfo : taskDetailInfos) {
				// 任务编码未知时不匹配已有明细，直接新建
				if (taskNumber == null) {
					break;
				}
				if (taskDetailInfo.getTaskName().equals(taskName) && taskNumber.equals(taskDetailInfo.getTaskNumber())) {
					bgTaskDetailInfo = taskDetailInfo;
					break;
				}
			}
			if (bgTaskDetailInfo == null) {
				bgTaskDetailInfo = new BgTaskDetailInfo();
				// A new detail copies source and bill fields from the summary so it looks like the
				// bill's first detail.
				bgTaskDetailInfo.setSrcInfo(bgTaskExceptionInfo.getSrcInfo());
				bgTaskDetailInfo.setBillId(bgTaskExceptionInfo.getBillId());
				bgTaskDetailInfo.setBillType(bgTaskExceptionInfo.getBillType());
				bgTaskDetailInfo.setTaskName(taskName);
				bgTaskDetailInfo.setTaskExecuteResultDesc(txLogInfo.getRemark());
				bgTaskDetailInfo.setTaskStartTime(createTime);
				bgTaskDetailInfo.setTaskEndTime(endTime);
				bgTaskDetailInfo.setTaskExecuteResult(status);
				bgTaskDetailInfo.setTaskNumber(taskNumber);
				bgTaskExceptionInfo.getTaskDetailInfos().add(bgTaskDetailInfo);
			} else {
				String taskEndTime = bgTaskDetailInfo.getTaskEndTime();
				// 时间字符串格式统一，可直接比较
				if (endTime.compareTo(taskEndTime) > 0) {
					bgTaskDetailInfo.setTaskEndTime(endTime);
					bgTaskDetailInfo.setTaskExecuteResult(status);
				}
			}
		} else {
			// The first log processed for a bill sets the bill-level message and time; logs are
			// visited xid by xid, so which log comes first depends on HashMap order.
			bgTaskExceptionInfo = new BgTaskExceptionInfo();
			bgTaskExceptionInfo.setSrcInfo("kdtx");
			bgTaskExceptionInfo.setBillType(billType);
			bgTaskExceptionInfo.setBillId(billId);
			bgTaskExceptionInfo.setExceptionMsg(txLogInfo.getRemark());
			bgTaskExceptionInfo.setExcuteTime(createTime);
			bgTaskDetailInfo = new BgTaskDetailInfo();
			bgTaskDetailInfo.setBillId(billId);
			bgTaskDetailInfo.setBillType(billType);
			bgTaskDetailInfo.setSrcInfo("kdtx");
			bgTaskDetailInfo.setTaskExecuteResult(status);
			bgTaskDetailInfo.setTaskExecuteResultDesc(txLogInfo.getRemark());
			bgTaskDetailInfo.setTaskName(taskName);
			bgTaskDetailInfo.setTaskDesc(txLogInfo.getTxDesc());
			bgTaskDetailInfo.setTaskStartTime(createTime);
			bgTaskDetailInfo.setTaskEndTime(endTime);
			bgTaskDetailInfo.setTaskNumber(taskNumber);
			List<BgTaskDetailInfo> bgTaskDetailInfos = new ArrayList<>();
			bgTaskDetailInfos.add(bgTaskDetailInfo);
			bgTaskExceptionInfo.setTaskDetailInfos(bgTaskDetailInfos);
			map.put(mapKey, bgTaskExceptionInfo);
			bgTaskExceptionInfos.add(bgTaskExceptionInfo);
		}
	}

	/**
	 * 判断 beginTime 之后，是否存在未被用户标记忽略的异常事务
	 * @param billType 单据类型
	 * @param taskNumbers 任务编码
	 * @param beginTime 起始时间
	 * @param ignoreBillIds 需要忽略的单据ID
	 * @return true 表示仍有未忽略的异常事务
	 */
	public static boolean hasNotIgnoreException(String billType, List<String> taskNumbers, Timestamp beginTime, List<String> ignoreBillIds) {
		// An empty code list short-circuits to false without querying.
		long methodStart = System.currentTimeMillis();
		if (taskNumbers.isEmpty()) {
			log.info("hasNotIgnoreException cost {}ms, billType={}, taskNumbers empty, return false",
					System.currentTimeMillis() - methodStart, billType);
			return false;
		}
		// The same placeholder list serves both scene queries because both bind the same codes.
		String placeholders = String.join(",", Collections.nCopies(taskNumbers.size(), "?"));
		Set<Long> scenesIds = new HashSet<>();
		long sqlBranchScenesStart = System.currentTimeMillis();
		// Ids from branch scenes and from tx scenes go into one set, and all of them are then
		// matched against t_cbs_dtx_transaction.fscenes_tx_id.
		DB.query(DBRoute.of(SYS_ROUTE),
				"SELECT fid FROM t_cbs_dtx_branch_scenes WHERE fcode in (" + placeholders + ")",
				taskNumbers.toArray(), rs -> {
					while (rs.next()) {
						scenesIds.add(rs.getLong("fid"));
					}
					return null;
				});
		log.info("hasNotIgnoreException branch_scenes SQL cost {}ms, billType={}, taskNumbers={}, scenesIdsAfter={}",
				System.currentTimeMillis() - sqlBranchScenesStart, billType, taskNumbers.size(), scenesIds.size());
		long sqlTxScenesStart = System.currentTimeMillis();
		DB.query(DBRoute.of(SYS_ROUTE),
				"SELECT fid FROM t_cbs_dtx_tx_scenes WHERE fcode in (" + placeholders + ")",
				taskNumbers.toArray(), rs -> {
					while (rs.next()) {
						scenesIds.add(rs.getLong("fid"));
					}
					return null;
				});
		log.info("hasNotIgnoreException tx_scenes SQL cost {}ms, billType={}, taskNumbers={}, scenesIdsAfter={}",
				System.currentTimeMillis() - sqlTxScenesStart, billType, taskNumbers.size(), scenesIds.size());
		if (scenesIds.isEmpty()) {
			log.info("hasNotIgnoreException cost {}ms, billType={}, scenesIds empty, return false",
					System.currentTimeMillis() - methodStart, billType);
			return false;
		}

		// 获取异常事务xid
		List<String> fxids = getKdtxExceptionFxids(beginTime, scenesIds);
		if (fxids.isEmpty()) {
			log.info("hasNotIgnoreException cost {}ms, billType={}, fxids empty, return false",
					System.currentTimeMillis() - methodStart, billType);
			return false;
		}

		// 分离前缀校验和忽略检查
		String fxidPlaceholders = String.join(",", Collections.nCopies(fxids.size(), "?"));
		String prefix = billType + "#";
		Set<String> ignoreSet = (ignoreBillIds == null || ignoreBillIds.isEmpty())
				? Collections.emptySet() : new HashSet<>(ignoreBillIds);

		// An array lets the lambda record the hit, since captured locals must be effectively
		// final.
		boolean[] hit = {false};
		long sqlBusinessStart = System.currentTimeMillis();
		DB.query(DBRoute.of(SYS_ROUTE),
				"select fbusiness_id from t_cbs_dtx_business where fxid in (" + fxidPlaceholders + ")",
				fxids.toArray(), rs -> {
			while (rs.next()) {
				String fbusinessId = rs.getString("fbusiness_id");
				// The xids were chosen by scene, not by bill type, so business ids of other bill
				// types are skipped here.
				if (fbusinessId != null && fbusinessId.startsWith(prefix)) {
					String businessId = fbusinessId.substring(prefix.length());
					if (!ignoreSet.contains(businessId)) {
						hit[0] = true;
						// Stops at the first business id that is not ignored; the remaining rows
						// are not read.
						return null;
					}
				}
			}
			return null;
		});
		log.info("hasNotIgnoreException business SQL cost {}ms, totalCost {}ms, billType={}, fxidCount={}, hit={}",
				System.currentTimeMillis() - sqlBusinessStart, System.currentTimeMillis() - methodStart, billType, fxids.size(), hit[0]);
		return hit[0];
	}

	/**
	 * Returns up to 5000 xids of transactions with the failed-transaction status filter whose tx
	 * scene id is in the set, created from executeTime up to ten minutes ago; the set must not be
	 * empty or the IN list would be empty.
	 */
	private static List<String> getKdtxExceptionFxids(Timestamp executeTime, Set<Long> scenesIds) {
		String idPlaceholders = String.join(",", Collections.nCopies(scenesIds.size(), "?"));
		String sql = "SELECT TOP 5000 fxid FROM t_cbs_dtx_transaction tb where fstatus = 7 and tb.fscenes_tx_id in ("
				+ idPlaceholders + ") and tb.fcreate_time >= ? and tb.fcreate_time <= ?";
		// 用来原封不动的储存查询到的fxid集合
		List<String> fxids = new ArrayList<>();
		Object[] params = new Object[scenesIds.size() + 2];
		int i = 0;
		for (Long scenesId : scenesIds) {
			params[i++] = scenesId;
		}
		// Time bounds follow the scene ids, in placeholder order.
		params[i++] = executeTime;
		// The upper bound is computed at call time, so two calls a few seconds apart can see
		// different rows.
		params[i] = LocalDateTime.now().minusMinutes(10L);
		long sqlStart = System.currentTimeMillis();
		DB.query(DBRoute.of(SYS_ROUTE), sql, params, rs -> {
			while (rs.next()) {
				fxids.add(rs.getString("fxid"));
			}
			return null;
		});
		log.info("getKdtxExceptionFxids SQL cost {}ms, scenesIds={}, executeTime={}, fxidCount={}",
				System.currentTimeMillis() - sqlStart, scenesIds.size(), executeTime, fxids.size());
		return fxids;
	}

}
