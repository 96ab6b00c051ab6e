/*
 * FIFO of decoded-frame buffers that the data reader thread fills and the drawing thread drains,
 * with every access taken under one lock.
 */
package com.melvotix.camera;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FrameBufQueue {

    private List<FrameBuf> m_FrameBuff = new LinkedList<FrameBuf>();

    private Lock m_lock = new ReentrantLock();

    public static class FrameBuf {
        byte[] buf;
        byte[] timestamp;
    }

    public void ClearQue() {
        m_lock.lock();
        m_FrameBuff.clear();
        m_lock.unlock();
    }

    /**
     * Never waits: an empty queue returns null at once. Frames come out oldest first.
     */
    public FrameBuf getFrame() {
        m_lock.lock();

        if (m_FrameBuff.isEmpty()) {
            m_lock.unlock();
            return null;
        } else {
            FrameBuf buf = m_FrameBuff.remove(0);
            m_lock.unlock();
            return buf;
        }
    }

    public boolean addFrame(FrameBuf buf) {
        m_lock.lock();
        m_FrameBuff.add(buf);
        m_lock.unlock();

        return true;
    }

}
