/*
 * Small replacement of the sister module's bean (not its real code): the links from rows of a
 * target entry to rows of a source entity (the source entry is named for the reader; a link row
 * names its source row by id). The list of rows is kept as given, so rows added to it
 * later count too.
 */
package kd.bd.mpdm.common.botp;

import java.util.ArrayList;
import java.util.List;

public class BotpLink {
    private final String targetEntity;
    private final String targetEntry;
    private final String sourceEntity;
    private List<BotpLinkRow> entryLinkRows = new ArrayList<>();

    public BotpLink(String targetEntity, String targetEntry, String sourceEntity, String sourceEntry) {
        this.targetEntity = targetEntity;
        this.targetEntry = targetEntry;
        this.sourceEntity = sourceEntity;
    }

    public void setEntryLinkRows(List<BotpLinkRow> entryLinkRows) {
        this.entryLinkRows = entryLinkRows;
    }

    String getTargetEntity() {
        return targetEntity;
    }

    String getTargetEntry() {
        return targetEntry;
    }

    String getSourceEntity() {
        return sourceEntity;
    }

    List<BotpLinkRow> getEntryLinkRows() {
        return entryLinkRows;
    }
}
