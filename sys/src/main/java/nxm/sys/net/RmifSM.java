/*
 * Runs a reliable datagram link as a state machine that tracks each peer, by address and port, as
 * a client or server remote that is opening, opened or closed. A reader thread calls recvPacket in
 * a loop. recvPacket admits or rejects each datagram by the remote's state, sends receipts, orders
 * reliable packets by a 7-bit sequence number and hands in-order ones to procPacket, which
 * dispatches on the function byte. Remotes live in the shared _fastRemotes map and, when they have
 * an id, in the Midas registry. The handshake runs PING, PONG, OPEN, OPENED, and close() tears
 * everything down in a fixed order.
 */
package nxm.sys.net;

import java.io.InterruptedIOException;
import java.net.InetAddress;

import nxm.sys.inc.MessageHandler;
import nxm.sys.inc.RmifInterface;
import nxm.sys.lib.Convert;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.KeyObject;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Table;
import nxm.sys.lib.Time;

public class RmifSM extends Rmif {
    /**
     * Builds a link with no Midas context and no owner handler, passing mh as the third handler.
     */
    public RmifSM(MessageHandler mh) {
        this(null, null, mh);
    }

    /**
     * Runs after the base constructor, so the logging settings it holds are the ones checked and
     * reported.
     */
    public RmifSM(Midas m, MessageHandler owner, MessageHandler dfown) {
        super(m, owner, dfown, true);
        logStateMachineInconsistencies();
    }

    @Override
    public void close() {
        // closeRemote returns at once on null, so this step does nothing when wdef is unset.
        closeRemote(wdef);

        /// WAIT FOR CHANNEL CLOSE_OUT
        double time = Time.current();
        // Work on a copy because removeRemote deletes from _fastRemotes, and the map is not held
        // while a remote is locked, as the reader thread locks them the other way round.
        for (Rmif.Remote r : remoteList()) {
            // removeRemote goes through closeRemote for opened or opening remotes, which sends
            // CLOSE only to server remotes, and unregisters each id.
            removeRemote(r);
        }
        // Polls, with a 0.1 pause between polls, until every existing channel 1..nchannel reports
        // CLOSED, giving up after timeCloseOut; at the deadline the loop just ends and shutdown
        // goes on.
        if (nchannel > 0) {
            while ((Time.current() - time) < timeCloseOut) {
                boolean ok = true;
                for (int ic = 1; ic <= nchannel; ic++) {
                    if (getChannel(ic) != null) {
                        if (getChannel(ic).state != RmifInterface.CLOSED) {
                            ok = false;
                        }
                    }
                }
                if (ok) {
                    break;
                }
                Time.sleep(0.1);
            }
        }
        // Only now that the CLOSE packets are sent and the close-out wait is over: stop the reader
        // before closing the socket, so the receive loop is not left blocking on or erroring from
        // a closed socket.
        if (packetReader != null) {
            try {
                // Exceptions from stopping the reader are swallowed, so shutdown always reaches
                // the socket and channel steps.
                packetReader.stop();
            } catch (Exception err) {
                // ignore
            }
        }

        // Skips a socket that is already closed, and ignores errors from closing it.
        if (dsock != null && !dsock.isClosed()) {
            try {
                dsock.close();
            } catch (Exception err) {
                // ignore
            }
        }
        // The channels served to the remotes are not closed with the remotes above; their files
        // are closed here, as a pipe reader left open holds up the pipe's writer.
        for (Channel c : channelList()) {
            c.closeFile();
        }
        // Both channel maps are emptied only after every listed channel has had closeFile called.
        channels.clear();
        servedChannels.clear();
    }

    /**
     * Receive packet and process
     */
    @Override
    boolean recvPacket() {
        // Any failure below, including a socket timeout (an InterruptedIOException), lands in the
        // catch blocks and makes the call return false, so the reader loop just calls again.
        try {
            // The length must be reset before each receive, because DatagramPacket.receive shrinks
            // it to the last datagram's size and a later, longer packet would be cut short.
            dpacki.setLength(buffi.length);
            dsock.receive(dpacki);

            int len = dpacki.getLength();
            // Header bytes used throughout: 0 function, 1 flags, 2 info (channel number or
            // sub-code), 3 rep, 4 sequence, 5 retry count, 7 extra data offset; data starts at
            // byte 8.
            byte seq = buffi[4];
            byte func = buffi[0];
            byte retry = buffi[5];
            byte info = buffi[2];
            int doff = 8;
            int dlen = len - doff;
            // Datagrams shorter than the 8-byte header are dropped without any reply.
            if (dlen < 0) {
                return false;
            }
            int port = dpacki.getPort();
            InetAddress addr = dpacki.getAddress();
            Remote r = null;
            boolean sendQuietClose = false;
            // Remotes are found by address and port together, so two peers on one host are told
            // apart by port.
            String fastRemoteID = createFastLookupKey(addr, port);
            r = _fastRemotes.get(fastRemoteID);
            // A PING whose info is OPEN restarts a peer: any remote already held for this address
            // and port is dropped quietly, without sending CLOSE, and a fresh client remote
            // replaces it, whatever state the old one was in.
            if ((func == RmifInterface.PING) && (info == RmifInterface.OPEN)) {
                removeRemoteQuiet(r);
                String host = addr.getHostAddress();
                r = createClientRemote(fastRemoteID, host, port);
            }

            // Admission is decided under the remote's lock. RECEIPT and CLOSE always pass, and any
            // function passes on an opened remote. For the rest it depends on whether the remote
            // is a client of this side or a server it connected to. A server remote that is not
            // opened gets a quiet CLOSE back unless it is opening and the packet is PONG or
            // OPENED.
            boolean badState = true;
            if (r != null) {
                synchronized (r) {
                    if ((func == RmifInterface.RECEIPT) || (func == RmifInterface.CLOSE)) {
                        //////////////////////////////////
                        // Always receipt / CLOSE
                        badState = false;
                    }
                    else if (r.isOpened()) {
                        //////////////////////////////////
                        // Good state
                        badState = false;
                    }
                    else if (r.isClient()) {
                        if (r.isOpening() && (func == RmifInterface.OPEN)) {
                            //////////////////////////////////
                            // Client Bad state, let through anyway
                            badState = false;
                        }
                        else if ((func == RmifInterface.PING) && (info == RmifInterface.OPEN)) {
                            //////////////////////////////////
                            // Client must be able to restart from any state
                            badState = false;
                        }
                        else if (r.getState() == RmifInterface.ADDR || r.getState() == RmifInterface.CLOSED) {
                            // A client in ADDR or CLOSED state may send OPEN to reopen; any other
                            // function from it stays rejected.
                            if (func == RmifInterface.OPEN) {
                                // Client Bad state, but try and continue anyway
                                badState = false;
                            }
                            else if (r.isClosed() && (func == RmifInterface.CLOSE)) {
                                return false; // Client Nothing to do
                            }
                        }
                    }
                    else {
                        if (r.isOpening() && ((func == RmifInterface.PONG) || (func == RmifInterface.OPENED))) {
                            //////////////////////////////////
                            // Server Bad state, but possibly in transition
                            // and still responding to old closed remote
                            badState = false;
                        }
                        else {
                            //////////////////////////////////
                            // Initiative OTHER side does something that we can reply with a CLOSE
                            sendQuietClose = true;
                        }
                    }
                }
            }
            else if ((func == RmifInterface.ACK) || (func == RmifInterface.RET)) {
                //////////////////////////////////
                // OTHER side has no valid remote yet, and does something that we can reply with a CLOSE
                sendQuietClose = true;
            }

            // Rejected packets get no receipt. When sendQuietClose is set, the received datagram
            // is rewritten in place and sent back; after a receive, dpacki holds the sender's
            // address and port, so the CLOSE goes to that peer. The negative sequence means no
            // receipt is expected, and info -106 is the value procPacket's CLOSE case accepts
            // without the client check.
            if (badState) {
                String message = null;
                if (sendQuietClose) {
                    // Send an out of the blue CLOSE_MASTER
                    buffi[0] = RmifInterface.CLOSE;
                    buffi[4] = -1;
                    buffi[2] = -106;
                    dpacki.setLength(8);
                    dsock.send(dpacki);
                    message = "Sent CLOSE to unsolicited server for Packet";
                } else {
                    message = "Rejecting unsolicited Packet";
                }
                info(message + " seq=" + seq + " retry=" + retry + " func=" + func + "(" + functionName(func) + ")" + " info=" + info + "(" + functionName(info) + ")" + " from " + (r != null ? r.toString() : addr.getHostAddress() + ":" + port));
                return false;
            }

            if (debug) {
                debug("recvPacket -> " + new Packet(buffi, 0, len, false) + " from " + r);
            }

            // Byte counters add packetOverhead per datagram on top of its length, both for the
            // whole link and for this remote.
            linkBytes += len + packetOverhead;
            synchronized (r) {
                r.linkBytes += len + packetOverhead;

                double currentTime = Time.current();
                // A RECEIPT frees the send-buffer slot named by the echoed sequence, and its round
                // trip feeds a smoothed latency. The first sample is taken as is and later ones as
                // 0.9 old plus 0.1 new, so 0.20 with a sample of 0.40 gives 0.22. Samples are
                // skipped for retried packets, whose receipt could answer any copy, for slots with
                // no send time, and above MAXLAT.
                if (func == RmifInterface.RECEIPT) {
                    // A negative sequence cannot index sendBuf, so such receipts are ignored.
                    if (seq < 0) {
                        return false;
                    }
                    Packet pkt = r.sendBuf[seq];
                    synchronized (pkt) {
                        double sendTime = pkt.time;
                        double latency = currentTime - sendTime;
                        if ((sendTime <= 0) || (latency > MAXLAT) || (retry > 0)) {
                            ;
                        } else {
                            if (r.latency == 0) {
                                r.latency = latency;
                            } else {
                                r.latency = r.latency * 0.9 + latency * 0.1;
                            }
                        }
                        pkt.clear(0);
                    }
                    return false;
                }

                // Test LINK
                else if (func == RmifInterface.LINKTEST) {
                    // LINKTEST sub-codes travel in info. Values 0 and up are collected one per
                    // packet into testLinkBuf, up to 128, and -1 restarts the collection. -2 sends
                    // the collected bytes back as -3. -3 and -4 report on the received or the
                    // locally collected bytes, and -5 or lower starts a test with the negated
                    // first data byte.
                    if (info >= 0 && testLinkPkt < 128) {
                        testLinkBuf[testLinkPkt++] = info;
                    } else if (info == -1) {
                        testLinkPkt = 0;
                    } else if (info == -2) {
                        sendPacket(RmifInterface.LINKTEST, -3, java.util.Arrays.copyOf(testLinkBuf, testLinkPkt), r, 1);
                    } else if (info == -3) {
                        testLinkReport(r, dlen, buffi, doff);
                    } else if (info == -4) {
                        testLinkReport(r, testLinkPkt, testLinkBuf, 0);
                    } else if (info <= -5) {
                        testLink(r, -buffi[8]);
                    }
                    return false;
                }
                else {
                    Packet pkt = null;
                    if (seq >= 0) {        // Sequence >=0 means respond packet with RDP_RECEIPT
                        if (verbose || logfile != null) {
                            int slen = (func >= RmifInterface.DHDR && func <= RmifInterface.DBUFD) ? 0 : dlen;
                            String text = "RECV func=" + functionName(func) + " seq=" + seq + " try=" + retry + " info=" + buffi[2] + " data=" + Convert.unpackS(buffi, doff, slen) + " from " + r + " at " + Time.tag();
                            if (verbose) {
                                info(text);
                            } else {
                                logfile.writeln(text);
                            }
                        }

                        // Reliable path. The receive buffer has one slot per 7-bit sequence, and
                        // nextExpectedSeq follows recvChk, the last sequence handed on in order.
                        // The window of getWindow() sequences on either side is computed mod 128.
                        // Example: recvChk 126 and window 16 give next 127, max 15 and min 111, so
                        // 127 and 0 through 15 are in range.
                        pkt = r.recvBuf[seq];
                        int nextExpectedSeq = (r.recvChk + 1) & 127;
                        int maxExpectedSeq = (nextExpectedSeq + r.getWindow()) & 127;
                        int minExpectedSeq = (nextExpectedSeq - r.getWindow()) & 127;
                        boolean outOfRange = seqOutOfRange(seq, nextExpectedSeq, maxExpectedSeq);
                        // How far seq lies past the window's upper end, mod 128: with max 15, seq
                        // 20 gives 5 and seq 3 gives 116.
                        int estimatedPacketsLost = seq - maxExpectedSeq;
                        if (seq < maxExpectedSeq) {
                            estimatedPacketsLost += 128;
                        }
                        // An OPEN with info 0, as openRemote sends, or an OPENED while opening,
                        // resets the expected sequence to the incoming one, so a fresh handshake
                        // is accepted whatever was received before.
                        if ((func == RmifInterface.OPEN && info == 0) || (r.isOpening() && func == RmifInterface.OPENED)) {
                            nextExpectedSeq = seq; // Restart the sequence on a fresh open
                        } else if (pkt.time > 0 && retry == 0) {
                            // It's a new retry==0 or out of sync packet ?
                            int overlapCount = seq - nextExpectedSeq;
                            if (seq < nextExpectedSeq) {
                                overlapCount += 128;
                            }
                            if (overlapCount > 10) {
                                // Check for 10 pkts overlap
                                if (logfile != null) {
                                    logfile.writeln("WARN: IGNORING new overlapping packet, old=" + pkt.toStringShort());
                                }
                                warning("IGNORING new overlapping packet seq=" + seq + " retry=" + retry + " func=" + func + "(" + functionName(func) + ")" + " info=" + info + "(" + functionName(info) + ")" + " from " + r.toString());
                                return false;
                            }
                        } else if (outOfRange) {
                            // Out of range now test if packet range has moved on
                            final boolean outOfProcessedRange = seqOutOfRange(seq, minExpectedSeq, nextExpectedSeq);
                            if (outOfProcessedRange) {
                                warning("Out of range seq=" + seq + " nextExpectedSeq=" + nextExpectedSeq + " minExpectedSeq=" + minExpectedSeq + " maxExpectedSeq=" + maxExpectedSeq + " retry=" + retry + " func=" + func + "(" + functionName(func) + ")" + " info=" + info + "(" + functionName(info) + ")" + " from " + r.toString());
                            } else {
                                sendReceipt(func, len); // Send anyway so sender pkt times out
                                if (verbose || logfile != null) {
                                    int slen = (func >= RmifInterface.DHDR && func <= RmifInterface.DBUFD) ? 0 : dlen;
                                    String text = "Out of range seq=" + seq + " nextExpectedSeq=" + nextExpectedSeq + " minExpectedSeq=" + minExpectedSeq + " maxExpectedSeq=" + maxExpectedSeq + " RECEIPT func=" + functionName(func) + " seq=" + seq + " try=" + retry + " info=" + buffi[2] + " data=" + Convert.unpackS(buffi, doff, slen) + " from " + r + " at " + Time.tag();
                                    if (verbose) {
                                        info(text);
                                    } else {
                                        logfile.writeln(text);
                                    }
                                }
                            }
                            return false;
                        }

                        // Every packet that gets this far is receipted before the ordering checks,
                        // so the sender can free its slot even if the packet is then queued or
                        // held back.
                        sendReceipt(func, len);
                        if ((verbose || logfile != null) && seq >= 0) { // Log After sending receipt
                            int slen = (func >= RmifInterface.DHDR && func <= RmifInterface.DBUFD) ? 0 : dlen;
                            String text = "RECEIPT func=" + functionName(func) + " seq=" + seq + " try=" + retry + " info=" + buffi[2] + " data=" + Convert.unpackS(buffi, doff, slen) + " from " + r + " at " + Time.tag();
                            if (verbose) {
                                info(text);
                            } else {
                                logfile.writeln(text);
                            }
                        }

                        // An out-of-order retry is held back when its slot is still queued, or
                        // when its slot was processed too recently. Recency is judged as retry
                        // times the round-trip estimate. The negative time left by the earlier
                        // processing makes currentTime + pkt.time the time since then. Example:
                        // timeRetry 0.5, latency 0.1 and retry 2 give 1.2, so a slot processed 0.8
                        // ago stays ignored. A processed slot more than 10 past the window is
                        // ignored as well.
                        if (seq != nextExpectedSeq) { // Out of order, could be missing Packet
                            if (retry > 0) {        // Sender has had at least one time out
                                if (pkt.time > 0) {    // Waiting for Packet yet to be processed seq from sender, and received new current seq
                                    return false;
                                } else if (pkt.time < 0) {    // If we haven't just received the seq
                                    if (outOfRange && estimatedPacketsLost > 10) {
                                        return false;
                                    }
                                    double rtd;
                                    if (r.latency == 0) {
                                        rtd = r.timeRetry;
                                    } else {
                                        rtd = r.timeRetry + r.latency;
                                    }
                                    double timePeriod = retry * rtd;
                                    double timeDiff = currentTime + pkt.time; // Simple retries sending client gets a late receipt. (Adjust for still valid ones)
                                    if (timeDiff < timePeriod) {
                                        return false; // Only process the seq we have just received - Get ignore
                                    }
                                }
                            }
                        }

                        /// PROCESS IN ORDER PACKETS FROM QUEUE
                        if (seq != nextExpectedSeq && r.isOpened()) {
                            // Only an opened remote queues out-of-order packets; other remotes
                            // fall through and process them at once. Before queuing, an
                            // out-of-window packet calls checkRecvQueue with its estimated gap.
                            // While the target slot is still occupied, up to 10 more calls follow.
                            // The expected sequence is re-read from recvChk after each call.
                            if (outOfRange) {
                                checkRecvQueue(r, estimatedPacketsLost);
                                nextExpectedSeq = (r.recvChk + 1) & 127;
                            }
                            for (int k = 0; k < 10 && (pkt.time > 0) && (r.recvQueue > 0); k++) {
                                estimatedPacketsLost = seq - nextExpectedSeq;
                                if (seq < nextExpectedSeq) {
                                    estimatedPacketsLost += 128;
                                }
                                checkRecvQueue(r, estimatedPacketsLost); // Dump first 10 or up to last received pkt
                                nextExpectedSeq = (r.recvChk + 1) & 127;
                            }
                            if (pkt.time > 0 && logfile != null) {
                                logfile.writeln("WARN: OVERWRITTING EXISTING PACKET at seq=" + seq + " old=" + pkt.toStringShort());
                            }
                            // If the expected sequence still has not reached seq, the packet is
                            // copied into its slot with the current time, counted in recvQueue and
                            // left for later; more than 80 queued packets only raises a warning.
                            // If it has reached seq, the packet is processed now.
                            if (seq != nextExpectedSeq) {
                                pkt.initialize(buffi, 0, len, currentTime, true);
                                r.recvQueue++;
                                if (r.recvQueue > 80) {
                                    String warnMsg = "WARN: RDP receive queue is FULL! recvQueue=" + r.recvQueue;
                                    if (logfile == null) {
                                        warning(warnMsg);
                                    } else {
                                        logfile.writeln(warnMsg);
                                    }
                                }
                                return false;
                            }
                        }
                        // recvChk advances only here. Handshake packets from a remote that is not
                        // opened also land here out of order, which sets the sequence base.
                        r.recvChk = seq;
                    }
                    // Unreliable packets (negative sequence) skip all of the above and are
                    // processed as they arrive.
                    procPacket(buffi, dlen, r);
                    if (pkt != null) {
                        // Passes the negated processing time, the form the retry test above adds
                        // to currentTime.
                        pkt.clear(-currentTime);
                    }
                    // Processing this packet may make queued ones next in order, so the queue is
                    // checked again, with -1 in place of a gap estimate.
                    if (r.recvQueue > 0) {
                        checkRecvQueue(r, -1);
                    }
                }
            }
            // Receive errors are counted rather than reported one by one; the first good packet
            // after a run of them logs the total and resets the count.
            if (sockrecverr > 0) {
                info("Total Packet recv errs: " + sockrecverr);
                sockrecverr = 0;
            }
            return true;
        } catch (InterruptedIOException err) {
            // This stops clear warning messages at closed down
        } catch (Exception err) {
            // An exception after the reader is aborted, or from an interrupted system call, is
            // dropped without being counted.
            if (packetReader.isAborted()) {
                return false;
            }
            if ("Interrupted system call".equals(err.getMessage())) {
                return false;
            }
            // Only the first error of a run prints a stack trace and sends a link problem report;
            // later ones only raise sockrecverr until a packet succeeds.
            if (sockrecverr == 0) {
                printStackTrace("Exception in recvPacket", err);
                sendLinkProblemReport(null, "Exception in recvPacket: " + err.getMessage(), null);
            }
            sockrecverr += 1;
        }
        return false;
    }

    /**
     * Example: a CLOSE or data packet to a remote that is not opened returns true and is withheld,
     * while a PING to it returns false and goes out. closeRemote depends on this by sending its
     * CLOSE while the remote is still OPENED.
     */
    @Override
    boolean remoteClosedShouldNotSendPacket(Rmif.Remote r, byte func) {
        /// This is Managed Channel implementing State Machine
        /// We have channel that is closed so don't send anything anymore
        /// with the exception of OPEN/OPENED and PING/PONG
        return r.state != RmifInterface.OPENED && func != RmifInterface.OPEN && func != RmifInterface.OPENED && func != RmifInterface.PING && func != RmifInterface.PONG;
    }

    /**
     * Receives the whole datagram and the data length after the 8-byte header, dispatches on the
     * function byte and replies through sendPacket.
     */
    @Override
    void procPacket(byte[] buf, int len, Remote r) {
        double time = 0;
        byte info = buf[2];
        byte chanNum = info;
        byte func = buf[0];
        byte seq = buf[4];

        try {
            if ((buf[1] & 0x10) != 0) {    // Packet carries a time stamp
                time = Convert.unpackD(buf, 8);
            }

            // buf[7] counts the data bytes ahead of the payload, so the payload starts at that
            // count plus 8. For example, buf[7] of 8 with a data length of 40 leaves a 32-byte
            // payload at offset 16. A negative or too-large count drops the packet.
            int doff = ((int) buf[7]);
            if (doff < 0 || doff > len) {
                warning("Bad data offset " + doff + " for length " + len + " in packet from " + r);
                return;
            }
            len -= doff;
            doff += 8;

            double currentTime = Time.current();

            switch (func) {
                // For message tables, a MSGNAME entry, when present, names the message and is
                // removed before the table goes to handle; otherwise the function gives the name.
                // caseSensitive sets flag bit 0x40 on the table before it is parsed.
                case RmifInterface.SET:
                case RmifInterface.GET:
                case RmifInterface.RET:
                case RmifInterface.ACK: {
                    //////////// Received message table
                    Table tbl = new Table();
                    if (caseSensitive) {
                        tbl.setFlags(tbl.getFlagsInt() | 0x40);
                    }
                    tbl.fromBytes(buf, doff, len + doff);
                    String msgname = "BAD";
                    if (tbl.containsKey("MSGNAME")) {
                        msgname = tbl.getString("MSGNAME");
                        tbl.remove("MSGNAME");
                    } else if (func == RmifInterface.SET) {
                        msgname = "SET";
                    } else if (func == RmifInterface.RET) {
                        msgname = "RET";
                    } else if (func == RmifInterface.GET) {
                        msgname = "GET";
                    } else if (func == RmifInterface.ACK) {
                        msgname = "ACK";
                    }
                    handle(msgname, chanNum, tbl, r);
                    break;
                }
                case RmifInterface.OPEN:
                    if (verbose) {
                        info("Got OPEN from " + r + " chan=" + chanNum);
                    }

                    if (!checkClientRemoteState(r, func)) {
                        break;
                    }

                    //////////// OPEN REMOTE
                    if (chanNum <= 0) {
                        // OPEN from a client with info 0 or less opens the whole remote. It takes
                        // rep from byte 3, bases its receive sequence on this packet, answers
                        // OPENED and tells the owner. A positive info instead serves that channel
                        // number, named by the payload text.
                        r.rep = buf[3];
                        r.state = RmifInterface.OPENED;
                        r.recvChk = seq;
                        r.timePong = currentTime;
                        sendPacket(RmifInterface.OPENED, 0, r, 0);
                        handle("OPEN", chanNum, r, owner);
                        break;
                    }
                    //////// OPEN CHANNEL
                    if (r.isOpened()) {
                        serveChannel(r, chanNum, new String(buf, doff, len));
                    } else {
                        warning("Cannot open channel on closed remote");
                    }
                    break;
                case RmifInterface.CLOSE:
                    if (verbose) {
                        info("Got CLOSE from " + r + " info/chanNum=" + info);
                    }

                    // A CLOSE with info -106, the form recvPacket sends to peers it rejects, skips
                    // the client check and, being 0 or less, removes the remote quietly, so no
                    // CLOSE goes back. A positive info from a client closes that served channel,
                    // drops its membership for each property and answers CLOSED.
                    if (chanNum == -106 || checkClientRemoteState(r, func)) {
                        ////// CLOSE REMOTE
                        if (chanNum <= 0) {
                            removeRemoteQuiet(r);
                        } else {
                            ////// CLOSE CHANNEL
                            for (int ip = 1; ip <= nproperty; ip++) {
                                delMember(r, chanNum, ip);
                            }
                            Channel c = servedChannels.get((int) chanNum);
                            if (c != null) {
                                c.state = RmifInterface.CLOSED;
                                c.closeFile();
                            }
                            sendPacket(RmifInterface.CLOSED, chanNum, r, 0);
                        }
                    }
                    break;
                case RmifInterface.PING:
                    if (verbose) {
                        info("Got a PING message from " + r + " info=" + info);
                    }
                    if (checkClientRemoteState(r, func)) {
                        // A PING from a client refreshes timePong and is answered by a PONG with
                        // the same info; the final argument is 0 only when that info is OPENED.
                        r.timePong = currentTime;
                        int protocol = info != RmifInterface.OPENED ? 1 : 0;
                        sendPacket(RmifInterface.PONG, chanNum, r, protocol);
                    }
                    break;
                case RmifInterface.PONG:
                    if (verbose) {
                        info("Got PONG from " + r + " info=" + info);
                    }
                    // A PONG from a server that is being opened moves the handshake on: openRemote
                    // resets both queues and sends OPEN.
                    if (checkServerRemoteState(r, func)) {
                        r.timePong = currentTime;
                        if (r.isOpening()) {
                            openRemote(r);
                        }
                    }
                    break;
                case RmifInterface.DHDR: {        // Data file header
                    // A data header builds a new DataFile from the first HEADER_SIZE payload bytes
                    // and opens it for the channel. A file that is already open is replaced only
                    // when reOpen is set, after setting flag 0x100 and closing it; otherwise the
                    // new header is ignored.
                    Channel chan = getChannel(chanNum);
                    if (chan == null) {
                        break;
                    }
                    if (len < DataFile.HEADER_SIZE) {
                        warning("Short data file header of " + len + " bytes from " + r);
                        break;
                    }
                    DataFile df = chan.df;
                    if (df != null) {
                        if (df.isOpen) {
                            if (reOpen) {
                                df.flags |= 0x100;
                                df.close();
                            } else {
                                break;
                            }
                        }
                    }
                    byte[] db = new byte[DataFile.HEADER_SIZE];
                    System.arraycopy(buf, doff, db, 0, DataFile.HEADER_SIZE);
                    df = new DataFile();
                    df.init(ref, chan.name, db, 0);
                    // For type-code classes other than 1, when four times getBPE() exceeds
                    // defPipeSize, the pipe size is raised to that, capped at 2,000,000; a
                    // getBPE() of 800,000 gives 3,200,000 and so the cap.
                    if (df.getTypeCodeClass() != 1) {
                        if (df.getBPE() * 4.0 > df.defPipeSize) {
                            info("RMIF: Increase pipe size for: " + chan.name + " to: " + df.getBPE() * 4.0 + " from: " + df.defPipeSize);
                            df.defPipeSize = Math.min(2000000, (int) df.getBPE() * 4);
                        }
                    }
                    df.open(2);
                    chan.df = df;
                    break;
                }
                case RmifInterface.DBUF:
                case RmifInterface.DBUFC: {        // Data buffer, DBUFC is compressed
                    Channel chan = getChannel(chanNum);
                    if (chan == null || chan.df == null || r == null) {
                        warning("Got unSolicited DBUF " + chanNum + " " + r.addr + ":" + r.port);
                        break;
                    } else {
                        // Unreliable data (negative sequence) is dropped when the pipe has less
                        // free space than the payload; reliable data is always written.
                        if (seq < 0) {
                            if (chan.df.io.avail() < len) {
                                warning("Pipe full remote " + r + " - dumping unreliable data");
                                break;
                            }
                        }

                        // A positive time stamp is applied to the file before the data is written.
                        // Compressed payloads are expanded into the shared uncbuf first, and a
                        // zero or negative result writes nothing.
                        if (func == RmifInterface.DBUFC) {
                            if (time > 0) {
                                chan.df.setTimeAt(time);
                            }
                            int uclen = uncompress(buf, doff, len, uncbuf);
                            if (uclen > 0) {
                                chan.df.write(uncbuf, 0, uclen);
                            }
                        } else {
                            if (time > 0) {
                                chan.df.setTimeAt(time);
                            }
                            chan.df.write(buf, doff, len);
                        }
                    }
                    break;
                }
                case RmifInterface.MODIFY:
                    //////////// Received property
                    if (r != null && r.isOpened()) {
                        // Property updates are only taken from opened remotes and go to procModify
                        // as a table.
                        Table tbl = new Table();
                        if (caseSensitive) {
                            tbl.setFlags(tbl.getFlagsInt() | 0x40);
                        }
                        tbl.fromBytes(buf, doff, len + doff);
                        procModify(tbl, r);
                    } else {
                        warning("Cannot modify an unOpened remote");
                    }
                    break;
                case RmifInterface.OPENED:
                    if (!checkServerRemoteState(r, func)) {
                        break;
                    }

                    //////////// OPENED
                    if (chanNum == 0) {    // Whole remote
                        if (r.isOpened()) {
                            if (verbose) {
                                info("Channel already opened");
                            }
                            break;
                        }
                        // On the first OPENED for the whole remote, channels 1..nchannel are
                        // opened on it if flag bit 1 is set, or if they are bound to this remote
                        // and still in OPEN. Channels bound to another remote only log a warning.
                        // A repeated OPENED is ignored.
                        r.state = RmifInterface.OPENED;
                        r.rep = buf[3];
                        for (int ic = 1; ic <= nchannel; ic++) {
                            Channel c = getChannel(ic);
                            if (c == null) {
                                if (verbose) {
                                    info("channel is null for " + ic + ",r=" + r);
                                }
                            } else {
                                if ((c.flags & 1) != 0) {
                                    openChannel(ic, r);
                                } else if (c.r != r) {
                                    warning("No channel open for " + ic + ". On different remote " + r);
                                } else if (c.state == RmifInterface.OPENED) {
                                    if (verbose) {
                                        info("Channel already open" + r);
                                    }
                                } else if (c.state == RmifInterface.OPEN) {
                                    openChannel(ic, r);
                                }
                            }
                        }
                        handle("OPENED", chanNum, r, owner);    // Owner class should handle for example for SERVER INIT
                        break;
                    }

                    // An OPENED with a non-zero info is only logged.
                    if (verbose) {
                        info("Already opened channel n=" + chanNum);
                    }
                    break;
                case RmifInterface.CLOSED:
                    if (!checkServerRemoteState(r, func)) {
                        break;
                    }

                    // CLOSED from a server with info 0 marks the whole remote closed and tells the
                    // owner; a positive info closes that channel, and a negative one is ignored.
                    if (chanNum == 0) {    // Whole remote is closed
                        r.state = RmifInterface.CLOSED;
                        handle("CLOSED", chanNum, r, owner);    // Owner class should handle for example for SERVER INIT
                    } else if (chanNum > 0) {
                        closedChannel(chanNum, r);
                    }
                    break;
                case RmifInterface.GETPROP: {        // Request for a property name or the number of properties
                    // An info of 0, a negative one or one above nproperty gets the number of
                    // properties back as text; 1..nproperty gets that property's name.
                    String string = Convert.l2s(nproperty);
                    if (chanNum > 0 && chanNum <= nproperty) {
                        string = getProperty(chanNum).name;
                    }
                    sendPacket(RmifInterface.RETPROP, chanNum, string.getBytes(), r, 0);
                    break;
                }
                case RmifInterface.RETPROP: {
                    String string = new String(buf, doff, len);
                    if (verbose) {
                        info("KeyName[" + chanNum + "]=" + string);
                    }
                    if (chanNum == 0) {
                        if (verbose) {
                            info("Getting individual keys");
                        }
                        // A count answer sends one GETPROP per property, capped at 127 because the
                        // index travels in a signed byte; a count of 3 sends GETPROP 1, 2 and 3. A
                        // non-numeric answer throws and is reported by the catch below.
                        int nkeys = Math.min(Integer.parseInt(string), Byte.MAX_VALUE);
                        for (int i = 1; i <= nkeys; i++) {
                            sendPacket(RmifInterface.GETPROP, i, r, 0);
                        }
                    } else {
                        //################### New PNAME Key Added, handler can now update properties if it wants
                        handle("PROPERTY", chanNum, string, r);
                    }
                    break;
                }
                case RmifInterface.MFTP: {
                    Table tbl = new Table();
                    if (caseSensitive) {
                        tbl.setFlags(tbl.getFlagsInt() | 0x40);
                    }
                    tbl.fromBytes(buf, doff, len + doff);
                    if (verbose) {
                        info("Got MFTP from " + r + " " + tbl);
                    }
                    processMftpMessage(tbl, r);
                    break;
                }
                default:
                    break;
            }
            // Any packet from an opened remote refreshes timePong, the value unOpenRemote reports
            // against timeOut.
            if (r != null && r.state == RmifInterface.OPENED) {
                r.timePong = currentTime;
            }
        } catch (Exception err) {
            // Failures inside a handler are logged and reported with the packet, and the reader
            // goes on with the next datagram.
            printStackTrace("Exception in procPacket from remote " + r, err);
            sendLinkProblemReport(r, "Exception in procPacket: " + err.getMessage(), new Packet(buf, 0, len));
        }
    }

    /**
     * Creates or reuses the remote for the host and port in targs. An existing remote for the same
     * address and port is reused and takes the new id if one is given, so each address and port
     * keeps one remote. Host lookup or key errors are logged and yield null.
     */
    @Override
    public Rmif.Remote addRemote(Table targs) {
        if (debug) {
            debug("addRemote targs=" + targs);
        }

        Remote r = new Remote(this);
        try {
            KeyObject.setKeys(r, targs);                        // Set up host group and name etc
            r.addr = InetAddress.getByName(r.host);                    // Set up address/id
            Remote rold = indexRemote(r.port, r.addr);
            if (rold != null) {
                if (r.id != null && !r.id.equals(rold.id)) {
                    info("Overriding old remote ID " + rold.id + " with " + r.id);
                    rold.setID(r.id);
                }
                r = rold;
            }

            // A remote with an id is published in the Midas registry; one without an id takes this
            // link's id.
            if (r.id != null && M != null) {
                M.registry.put(r.id, r);
            } else {
                r.id = id;
            }
            r.rmif = this;
            r.mh = owner;
            if (verbose) {
                info("Remote address: " + r.addr + " on port " + r.port + " -> " + r);
            }
            // A closed remote moves to ADDR, the state from which recvPacket lets a client reopen
            // with OPEN; a remote in any other state keeps its state.
            if (r.isClosed()) {
                r.state = RmifInterface.ADDR;
            } else if (verbose) {
                info("ReOpening unclosed remote " + r);
            }
            if (r.mh == null) {
                warning("addRemote() MessageHandler is null for " + r);
            }
            // A new remote becomes visible to recvPacket only here, after it is fully set up.
            _fastRemotes.put(createFastLookupKey(r.addr, r.port), r);
        } catch (Exception err) {
            info("Problem=" + err.getMessage() + "   with addRemote=" + targs);
            r = null;
        }
        return r;
    }

    @Override
    Remote indexRemote(int port, InetAddress addr) {
        return _fastRemotes.get(createFastLookupKey(addr, port));
    }

    /**
     * Starts the opening handshake, as procPacket does on a PONG: both queues are reset and an
     * OPEN with info 0 is sent, which makes the receiver restart its expected sequence.
     */
    @Override
    void openRemote(Rmif.Remote r) {
        if (debug | verbose) {
            info("Opening remote " + r);
        }
        if (r != null) {
            resetSendQueue(r);
            resetRecvQueue(r, -1);
            sendPacket(RmifInterface.OPEN, 0, r, 0);
        } else {
            warning("Bad remote on openRemote");
        }
    }

    /**
     * Drops a timed-out remote quietly, without sending CLOSE. Remotes still opening are left
     * alone, and so are clients whose timePong was never set.
     */
    @Override
    void unOpenRemote(Rmif.Remote r, double time) {
        if (debug) {
            debug("unOpenRemote " + r + " time=" + time + " timePong=" + r.timePong + " timeLast(Ping)=" + r.timeLast);
        }
        if (r.isOpening()) {
            return;
        }
        if (r.isClient() && r.timePong == 0) {    /// Don't try and close Remotes we can't
            return;
        }
        info("Closing timed out client " + r + " time: " + time + " r.timePong " + r.timePong + " deltatime: " + (time - r.timePong) + " timeOut: " + timeOut);
        removeRemoteQuiet(r);
    }

    /**
     * Unlike removeRemoteQuiet, this can send CLOSE through closeRemote and does not lock the
     * remote. The fast map entry goes first, so recvPacket stops routing packets to it while it
     * closes.
     */
    @Override
    public void removeRemote(Remote r) {
        if (r == null) {
            return;
        }
        _fastRemotes.remove(createFastLookupKey(r.addr, r.port));
        if (r.isOpened()) {
            closeRemote(r);
        }
        if (r.isOpening()) {
            closeRemote(r);
        }
        if (r.id != null && M != null) {
            M.registry.remove(r.id);
        }
    }

    /**
     * Closes channels bound to the remote, drops its property memberships and resets both queues.
     * CLOSE is sent only to an opened server remote, and before the state becomes CLOSED, because
     * remoteClosedShouldNotSendPacket would withhold it afterwards. The remote stays in
     * _fastRemotes.
     */
    @Override
    public void closeRemote(Rmif.Remote r) {
        if (debug) {
            debug("closeRemote r=" + r);
        }
        if (r == null) {
            return;
        }
        if (r.id != null && M != null) {
            M.registry.remove(r.id);
        }
        if (verbose) {
            info("Closing remote " + r);
        }
        for (int ic = 1; ic <= nchannel; ic++) {
            Channel c = getChannel(ic);
            if (c == null) {
                continue;
            }
            if (c.r != r) {
                continue;
            }
            if (c.state == RmifInterface.CLOSED) {
                continue;
            } else {
                closeChannel(ic);
            }
        }

        for (int ip = 1; ip <= nproperty; ip++) {
            delMember(r, -1, ip);

        }
        if (r.isOpened() && !r.isClient()) {
            sendPacket(RmifInterface.CLOSE, 0, r, 0);
        }
        resetRecvQueue(r, -1);
        resetSendQueue(r);
        r.state = RmifInterface.CLOSED;
    }

    /**
     * Tells whether seq lies outside the inclusive range from min to max on the 0..127 circle.
     * When min is below max the range is plain; otherwise it wraps past 127, so with min 111 and
     * max 15, seq 50 is out while 120 and 3 are in. Equal bounds count every seq as in range.
     */
    boolean seqOutOfRange(final byte seq, final int minExpectedSeq, final int maxExpectedSeq) {
        boolean outOfProcessedRange = false;
        if (minExpectedSeq < maxExpectedSeq) {
            outOfProcessedRange = seq < minExpectedSeq || maxExpectedSeq < seq;
        } else {
            outOfProcessedRange = maxExpectedSeq < seq && seq < minExpectedSeq;
        }
        return outOfProcessedRange;
    }

    /**
     * True only for a non-null client remote; otherwise an error is logged, so functions that only
     * a client may send are ignored from servers or unknown peers.
     */
    boolean checkClientRemoteState(Rmif.Remote r, byte func) {
        if (r != null) {
            if (r.isClient()) { // remote => Client
                return true;
            } else {
                error("Recieved func=" + func + "(" + functionName(func) + ") from a server. " + r);
            }
        } else {
            error("Received func=" + func + "(" + functionName(func) + ") from null Remote server");
        }
        return false;
    }

    /**
     * True only for a non-null server remote; otherwise an error is logged, so replies that only a
     * server may send are ignored from clients or unknown peers.
     */
    boolean checkServerRemoteState(Rmif.Remote r, byte func) {
        if (r != null) {
            if (r.isClient()) {
                error("Recieved func=" + func + "(" + functionName(func) + ") from a client. " + r);
            } else { // remote => Server
                return true;
            }
        } else {
            error("Received func=" + func + "(" + functionName(func) + ") from null Remote client");
        }
        return false;
    }

    /**
     * Removes a remote without sending anything. Under the remote's lock it leaves the fast map
     * and registry, its channels are detached, its memberships dropped and its queues reset. It
     * serves peer-driven closes, restarts and timeouts.
     */
    void removeRemoteQuiet(Rmif.Remote r) {
        if (r == null) {
            return;
        }
        synchronized (r) {
            _fastRemotes.remove(createFastLookupKey(r.addr, r.port));
            if (r.id != null && M != null) {
                M.registry.remove(r.id);
            }
            closeClientChannels(r);
            for (int ip = 1; ip <= nproperty; ip++) {
                delMember(r, -1, ip);
            }
            resetRecvQueue(r, -1);
            resetSendQueue(r);
            r.state = RmifInterface.CLOSED;
        }
    }

    /**
     * Marks the channels of the given remote closed and detaches them from it.
     */
    void closeClientChannels(Rmif.Remote r) {
        for (int ic = 1; ic <= nchannel; ic++) {
            Channel c = getChannel(ic);
            if (c == null) {
                continue;
            }
            if (c.r != r) {
                continue;
            }
            if (c.state == RmifInterface.CLOSED) {
                continue;
            } else {
                // Channel files are not closed here; only the state and the remote link change.
                c.state = RmifInterface.CLOSED;
                c.r = null;
            }
        }
    }

    /**
     * The reader thread calls recvPacket until abort is set and ignores the result, since a
     * dropped or failed packet only ends that one call.
     */
    class PacketReader extends Rmif.PacketReader {
        public PacketReader(Rmif rmif) {
            super(rmif);
        }

        @Override
        public void run() {
            while (!abort) {
                rmif.recvPacket();
            }
        }
    }

    /**
     * Builds one info message naming each setting that differs from the recommended one:
     * allOriginalMessages on, or supplimentalLogging off. Nothing is logged when both are as
     * recommended.
     */
    private void logStateMachineInconsistencies() {
        StringBuilder logOfBadState = new StringBuilder();
        if (allOriginalMessages) {
            logOfBadState.append("Excessive Logging ON : ");
        }
        if (!supplimentalLogging) {
            logOfBadState.append("Supplemental Logging OFF : ");
        }
        if (logOfBadState.length() == 0) {
            return;
        }
        String badStateMessage = "RMIF/STATM settings are not those recommended for operational usage : " + logOfBadState.toString() + " Please consider adjusting the settings mentioned.";
        info(badStateMessage);
    }
}
