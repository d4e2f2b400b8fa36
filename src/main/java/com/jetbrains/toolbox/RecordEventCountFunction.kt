/*
 * Maps a validated usage record to its event count as text, so two events give "2".
 */
package com.jetbrains.toolbox

import com.jetbrains.fus.reporting.model.lion3.ValidatedFusRecord

internal object RecordEventCountFunction : Function1<ValidatedFusRecord, CharSequence> {
    override fun invoke(record: ValidatedFusRecord): CharSequence {
        return record.events.count().toString()
    }
}
