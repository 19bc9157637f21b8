/*
 * Drives the replay controls: a seek bar, an elapsed/total time label, backward, forward, stop,
 * pause/resume and repeat. Each control is turned into jnkernel commands, and the Player or
 * Playback variant is picked by the kernel work mode, 2 or 1. SetPlayMode binds the views, and
 * InitState loads the tick range from a Bundle and starts playing. Tick updates arrive through
 * UpdateTick. A seek (Play) records a pending target in m_iForwardTick and holds IAFrame rendering
 * until a reported tick clears it. m_bPause mirrors the kernel's play state and decides which of
 * the pause or resume buttons is shown.
 */
package com.elvovel.joinnet;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zenvirel.joinnet.R;
import com.elvovel.joinnet.JNUI.JNLog;

public class Playback implements View.OnClickListener {
    ViewGroup m_Layout;
    ImageButton m_btResume, m_btPause;
    SeekBar m_Progress;
    TextView m_PlayTime;
    boolean m_bPause = true, m_bRepeat = false;
    /**
     * Ticks run from m_iStartTick to m_iEndTick; the seek bar holds the offset from m_iStartTick,
     * so its maximum is m_iEndTick - m_iStartTick.
     */
    int m_iStartTick = 0, m_iEndTick = 0;
    /**
     * m_iForwardTick is the target of a pending seek, or -1 when none is pending; m_iKernelTick is
     * the last tick accepted as the kernel's position.
     */
    int m_iTick = 0, m_iKernelTick = -1, m_iForwardTick = -1;
    /**
     * The total length in seconds, since ticks are divided by 1000 for display.
     */
    int m_iDuration = 0;

    private Handler m_Handler = new Handler();

    public void SetPlayMode() {
        try {
            m_Progress = (SeekBar) JoinNet.m_JoinNet.findViewById(R.id.playback_progress);
            if (m_Progress != null) {
                // The maximum is set only for a non-empty range; InitState sets it again once the
                // range is known.
                if (m_iEndTick > m_iStartTick)
                    m_Progress.setMax(m_iEndTick - m_iStartTick);
                m_Progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, final boolean fromUser) {
                        // Only user drags are forwarded, so the setProgress call in UpdateTick
                        // does not call back into UpdateTick.
                        if (fromUser)
                            UpdateTick(m_iStartTick + progress);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // A drag pauses the kernel and holds rendering; on release, Play seeks to
                        // the dropped position.
                        OnPause();
                        if (JoinNet.m_IAFrame != null) {
                            JoinNet.m_IAFrame.DelayRender(true);
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        Play(seekBar.getProgress() + m_iStartTick);
                    }
                });
            }

            m_PlayTime = (TextView) JoinNet.m_JoinNet.findViewById(R.id.PlayTime);

            int iId[] = {R.id.backward, R.id.forward, R.id.stop, R.id.resume, R.id.pause};
            for (int i = 0; i < iId.length; i++) {
                View view = (View) JoinNet.m_JoinNet.findViewById(iId[i]);
                if (view != null) {
                    view.setOnClickListener(this);
                }
            }

            m_btResume = (ImageButton) JoinNet.m_JoinNet.findViewById(R.id.resume);
            m_btPause = (ImageButton) JoinNet.m_JoinNet.findViewById(R.id.pause);

            ToggleButton RepeatButton = (ToggleButton) JoinNet.m_JoinNet.findViewById(R.id.repeat);
            if (RepeatButton != null) {
                RepeatButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        m_bRepeat = isChecked;
                        // Mode 2 uses the Player commands and mode 1 the Playback commands; any
                        // other mode sends nothing. The same split is used in SetKernelTick,
                        // OnPause, OnResume and OnStop.
                        int wm = jnkernel.jn_info_GetWorkMode();
                        if (wm == 2) {
                            jnkernel.jn_command_PlayerRequestRepeat(m_bRepeat);
                        } //if
                        else if (wm == 1) {
                            jnkernel.jn_command_PlaybackRequestRepeat(m_bRepeat);
                        }
                    }
                });
            }
        } catch (Exception e) {
            JNLog.ReportException(e, "Playback::PlaybackMode()");
        }
    }

    /**
     * <p>启动/停止播放</p>
     */
    public void EnablePlay(boolean bEnable) {
        if (bEnable)
            OnResume();
        else
            OnPause();

        UpdateStatus();
    }

    public void InitState(Bundle bundle) {
        if (bundle != null) {
            try {
                m_iStartTick = bundle.getInt("Start Tick");
                m_iEndTick = bundle.getInt("End Tick");
                m_iForwardTick = -1;
                // No seek is pending after a reload, and the kernel position starts at the range
                // start.
                m_iKernelTick = m_iStartTick;

                if (m_Progress != null)
                    m_Progress.setMax(m_iEndTick - m_iStartTick);

                // This runs before m_iDuration is recomputed. EnablePlay ends in UpdateStatus,
                // which calls UpdateTick again, so the label is redrawn with the new duration.
                UpdateTick(m_iStartTick);
                m_iDuration = (m_iEndTick - m_iStartTick) / 1000;

                ToggleButton RepeatButton = (ToggleButton) JoinNet.m_JoinNet.findViewById(R.id.repeat);
                if (RepeatButton != null)
                    RepeatButton.setChecked(m_bRepeat);

                EnablePlay(true);
            } catch (Exception e) {
                JNLog.ReportException(e, "Playback::InitState()");
            }
        }
    }

    /**
     * Records the latest tick. While no seek is pending, it moves the seek bar and kernel position
     * to that tick; in either case it then redraws the time label.
     */
    void UpdateTick(int iTick) {
        m_iTick = iTick;
        if (m_iForwardTick >= 0) {
            // A pending seek ends when the reported tick reaches the target, or when the target
            // lies at or after the kernel position and the tick falls back before that position.
            // Rendering then resumes.
            if (
            // 到达前进点 或者 回拖到前进点之前
                    iTick >= m_iForwardTick ||
                            (m_iForwardTick >= m_iKernelTick && iTick < m_iKernelTick)
                    ) {

                m_iForwardTick = -1;
                m_iKernelTick = iTick;
                if (JoinNet.m_IAFrame != null) {
                    JoinNet.m_IAFrame.DelayRender(false);
                }
            }
        } else {
            // During a pending seek the bar is left alone, so the thumb stays on the target
            // instead of following interim ticks.
            if (m_Progress != null)
                m_Progress.setProgress(iTick - m_iStartTick);
            m_iKernelTick = iTick;
        }
        if (m_PlayTime != null) {
            // For example, start 1000 and tick 126000 give 125 seconds; with m_iDuration 600 the
            // label reads "02:05/10:00".
            iTick = (iTick - m_iStartTick) / 1000;

            int iAbsTick = Math.abs(iTick);
            String strElapseTime;
            // Hours are shown only when the total length is at least 3600 seconds; a tick before
            // the start gets a leading minus sign.
            if (m_iDuration >= 3600)
                strElapseTime = String.format("%s%02d:%02d:%02d/%02d:%02d:%02d", iTick >= 0 ? "" : "-", iAbsTick / 3600, iAbsTick / 60 % 60, iAbsTick % 60, m_iDuration / 3600, m_iDuration / 60 % 60, m_iDuration % 60);
            else
                strElapseTime = String.format("%s%02d:%02d/%02d:%02d", iTick >= 0 ? "" : "-", iAbsTick / 60, iAbsTick % 60, m_iDuration / 60, m_iDuration % 60);
            m_PlayTime.setText(strElapseTime);
        }
    }

    /**
     * Sends the kernel a random-access request to the given tick, using the same work-mode split.
     */
    void SetKernelTick(int iTick) {
        int wm = jnkernel.jn_info_GetWorkMode();
        if (wm == 2) {
            jnkernel.jn_command_PlayerRandomAccess(iTick);
        } else if (wm == 1) {
            jnkernel.jn_command_PlaybackRandomAccess(iTick);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.backward:
                OnBackward();
                break;
            case R.id.forward:
                OnForward();
                break;
            case R.id.stop:
                OnStop();
                break;
            case R.id.pause:
                OnPause();
                break;
            case R.id.resume:
                OnResume();
                break;
            default:
                break;
        }
    }

    public void OnPause() {
        // Acts only while playing, so repeated calls do not send extra pause commands.
        if (!m_bPause) {
            //暂停播放
            int wm = jnkernel.jn_info_GetWorkMode();
            if (wm == 2) {
                jnkernel.jn_command_PlayerPause();
            } else if (wm == 1) {
                jnkernel.jn_command_PlaybackPause();
            }
            m_bPause = !m_bPause;
            if (m_btPause != null) m_btPause.setVisibility(View.GONE);
            if (m_btResume != null) m_btResume.setVisibility(View.VISIBLE);
            // Pausing abandons a pending seek, takes the kernel position from the seek bar and
            // lets rendering resume.
            if (m_iForwardTick >= 0) {
                m_iForwardTick = -1;
                m_iKernelTick = m_Progress.getProgress() + m_iStartTick;
                if (JoinNet.m_IAFrame != null) {
                    JoinNet.m_IAFrame.DelayRender(false);
                }
            }
        }
    }

    /**
     * Seeks back 300000 ticks (five minutes on the display's 1000-per-second scale), clamped to
     * the start. For example, start 0 and progress 120000 give max(-180000, 0) = 0. Nothing
     * happens at the start.
     */
    void OnBackward() {
        int iTick = m_Progress.getProgress();
        if (iTick > 0) {
            iTick = Math.max(m_iStartTick + iTick - 300000, m_iStartTick);
            Play(iTick);
        }
    }

    /**
     * Seeks forward 300000 ticks, clamped to the end. For example, 450000 with end 600000 goes to
     * 600000. Nothing happens once at the end.
     */
    void OnForward() {
        int iTick = m_Progress.getProgress() + m_iStartTick;
        if (iTick < m_iEndTick) {
            iTick = Math.min(iTick + 300000, m_iEndTick);
            Play(iTick);
        }
    }

    void OnResume() {
        if (m_bPause) {
            //继续播放
            if (m_iForwardTick < 0) {
                int iTick = m_Progress.getProgress() + m_iStartTick;
                if (iTick >= m_iEndTick) OnStop();
            }
            int wm = jnkernel.jn_info_GetWorkMode();
            if (wm == 2) {
                jnkernel.jn_command_PlayerPlay();
            } else if (wm == 1) {
                jnkernel.jn_command_PlaybackPlay();
            }
            m_bPause = !m_bPause;
            if (m_btPause != null) m_btPause.setVisibility(View.VISIBLE);
            if (m_btResume != null) m_btResume.setVisibility(View.GONE);
        }
    }

    /**
     * Pauses the kernel, shows the resume button, then moves both the display and the kernel back
     * to m_iStartTick.
     */
    void OnStop() {
        //停止播放并返回初始位置
        int wm = jnkernel.jn_info_GetWorkMode();
        if (wm == 2) {
            jnkernel.jn_command_PlayerPause();
        } else if (wm == 1) {
            jnkernel.jn_command_PlaybackPause();
        }

        m_bPause = true;
        if (m_btPause != null) m_btPause.setVisibility(View.GONE);
        if (m_btResume != null) m_btResume.setVisibility(View.VISIBLE);

        // The display is reset before any pending seek is cleared, so with a seek pending the seek
        // bar is not moved here.
        UpdateTick(m_iStartTick);
        SetKernelTick(m_iStartTick);
        if (m_iForwardTick >= 0) {
            m_iForwardTick = -1;
            m_iKernelTick = m_Progress.getProgress() + m_iStartTick;
            if (JoinNet.m_IAFrame != null) {
                JoinNet.m_IAFrame.DelayRender(false);
            }
        }
    }

    /**
     * Pauses first, then updates the display and kernel position, records the target as pending,
     * holds rendering and resumes. A later UpdateTick ends the hold.
     */
    void Play(int iTick) {
        OnPause();
        UpdateTick(iTick);
        SetKernelTick(iTick);
        m_iForwardTick = iTick;
        if (JoinNet.m_IAFrame != null) {
            JoinNet.m_IAFrame.DelayRender(true);
        }
        OnResume();
    }

    /**
     * The controls are visible in mode 1 only while connected, and in mode 2 regardless. Pause
     * shows only while playing, and resume only while paused.
     */
    public void UpdateStatus() {
        boolean bPlayCtrlVisible;
        int iWorkMode = jnkernel.jn_info_GetWorkMode();
        boolean bConnected = jnkernel.jn_info_IsConnected();

        if ((iWorkMode == 1 && bConnected) || iWorkMode == 2) {
            bPlayCtrlVisible = true;
        } else {
            bPlayCtrlVisible = false;
        }

        if (m_btPause != null) m_btPause.setVisibility((bPlayCtrlVisible && !m_bPause) ? View.VISIBLE : View.GONE);
        if (m_btResume != null) m_btResume.setVisibility((bPlayCtrlVisible && m_bPause) ? View.VISIBLE : View.GONE);

        // 播放控制
        int iId[] = {R.id.playback_progress, R.id.PlayTime, R.id.backward, R.id.forward, R.id.stop, R.id.repeat};
        int iVisible = bPlayCtrlVisible ? View.VISIBLE : View.GONE;
        for (int i = 0; i < iId.length; i++) {
            View view = (View) JoinNet.m_JoinNet.findViewById(iId[i]);
            if (view != null) {
                view.setVisibility(iVisible);
            }
        }

        // Redraws the label from the last tick so it matches the current range and duration.
        UpdateTick(m_iTick);
    }
}
