/*
 * Moves items from a producer thread to a consumer thread through a bounded buffer, and starts as
 * soon as it is constructed. The producer queues items until it gets an exit item, a user cancel
 * or a consumer failure, and the consumer takes them in order until it sees an exit item. Two
 * shared flags let each side stop when the other throws. onComplete reports true only when neither
 * side failed and the user did not cancel.
 */
package app.util2

import java.util.concurrent.atomic.AtomicBoolean

class ProducerConsumerPipeline<T:ExitableItem> (
    capacity:Int,
    private val callback: PipelineCallback<T>
){
    /**
     * blocking queue
     */
    private val queue = BlockingBuffer<ExitableItem>(capacity)
    /**
     * Both flags are created here and given to both threads, so each side can read the other's
     * failure.
     */
    init {
        val consumeFailed = AtomicBoolean(false)
        val produceFailed = AtomicBoolean(false)
        ThreadPools.submitNonNetwork {
            runPipeline(consumeFailed,produceFailed,this@ProducerConsumerPipeline)
        }
    }
    companion object {
        private fun <T:ExitableItem>runProducer(pipeline: ProducerConsumerPipeline<T>,
                              consumeFailed: AtomicBoolean,
                              produceFailed:AtomicBoolean){
            var iseq = 0
            try {
                do {
                    val item = pipeline.callback.obtainItem(iseq)
                    // An exit item from the callback is forwarded as the end marker, unless the
                    // consumer has already failed and stopped reading.
                    if(item.exit){
                        AppLogger.error(ProduceConsumeTags.name,"produce exit")
                        if(!consumeFailed.get()) pipeline.queue.push(item)
                        break
                    }
                    // Cancel is checked after obtaining an item, so that item is dropped and a
                    // fresh exit item is queued in its place.
                    if(pipeline.callback.isUserCancelled()){
                        AppLogger.error(ProduceConsumeTags.name,"user cancel")
                        pipeline.queue.push(ExitableItem(true))
                        break
                    }
                    // After a consumer failure nothing more is queued, because the consumer has
                    // already stopped.
                    if(consumeFailed.get()){
                        AppLogger.error(ProduceConsumeTags.name,"Consume Error occurs")
                        break
                    }
                    pipeline.queue.push(item)
                    iseq++
                } while (true)
            }catch (ex: Exception){
                // A producer failure still queues an exit item so the consumer stops, and then
                // reports the exception.
                AppLogger.logException(ProduceConsumeTags.name,ex)
                produceFailed.set(true)
                pipeline.queue.push(ExitableItem(true))
                pipeline.callback.onError(ex)
            }
        }
        private fun <T:ExitableItem>runConsumer(pipeline: ProducerConsumerPipeline<T>,
                              produceFailed: AtomicBoolean,
                              consumeFailed:AtomicBoolean){
            // Counts only consumed items, so consumeItem gets the same iseq the producer used. For
            // example, items 0 and 1 followed by an exit item lead to consumeItem calls for 0 and
            // 1.
            var iseq = 0
            try {
                do {
                    val item = pipeline.queue.pop()
                    if(item != null && item.exit){
                        AppLogger.error(ProduceConsumeTags.name,"consume exit")
                        break
                    }
                    if(pipeline.callback.isUserCancelled()){
                        AppLogger.error(ProduceConsumeTags.name,"user cancel")
                        if(pipeline.queue.queue.size > 0){
                            pipeline.queue.pop()
                        }
                        break
                    }
                    if(produceFailed.get()){
                        AppLogger.error(ProduceConsumeTags.name,"Produce Error occurs")
                        break
                    }
                    // A null pop reaches the !! and throws, and the catch below treats that as a
                    // consume failure.
                    pipeline.callback.consumeItem(iseq,item!! as T)
                    ++iseq
                } while (true)
            }catch (ex: Exception){
                AppLogger.logException(ProduceConsumeTags.name,ex)
                consumeFailed.set(true)
                if(pipeline.queue.queue.size > 0){
                    pipeline.queue.pop()
                }
                pipeline.callback.onError(ex)
            }
        }

        private fun <T:ExitableItem>runPipeline(
            consumeFailed: AtomicBoolean,
            produceFailed:AtomicBoolean,
            pipeline:ProducerConsumerPipeline<T>
        ){
            val producerThread = Thread {
                runProducer(pipeline, consumeFailed,produceFailed)
            }
            val consumerThread = Thread {
                runConsumer(pipeline, produceFailed,consumeFailed)
            }
            producerThread.start()
            consumerThread.start()
            // Both threads are joined before onComplete, so it runs once, on the pool thread,
            // after both sides have stopped; onError may already have been called from either
            // side.
            producerThread.join()
            consumerThread.join()
            if(consumeFailed.get() || produceFailed.get() || pipeline.callback.isUserCancelled()){
                pipeline.callback.onComplete(false)
                return
            }
            pipeline.callback.onComplete(true)
        }
    }
}
