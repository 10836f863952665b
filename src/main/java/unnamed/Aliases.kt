/*
 * Library types under the shortened names that the code uses for them.
 */
package unnamed

typealias po0 = androidx.work.ListenableWorker.Result
typealias mo0 = androidx.work.ListenableWorker.Result.Failure
typealias no0 = androidx.work.ListenableWorker.Result.Retry
typealias oo0 = androidx.work.ListenableWorker.Result.Success
typealias u90 = androidx.work.ForegroundInfo
typealias w70<T> = kotlinx.coroutines.flow.FlowCollector<T>
